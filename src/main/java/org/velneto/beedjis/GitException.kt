/*
 * An IOException that also carries a numeric error code.
 */
package org.velneto.beedjis

import java.io.IOException

class GitException(val code: Int, message: String) : IOException(message)
