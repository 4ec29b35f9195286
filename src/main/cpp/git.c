/*
 * beedjis-git: the native side of org.velneto.beedjis.Git, over libgit2.
 * A libgit2 failure throws GitException(code, message) with libgit2's code and message.
 */
#include <jni.h>
#include <git2.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	git_libgit2_init();
	return JNI_VERSION_1_6;
}

/* Throws GitException for the failure [code], unless an exception is already pending. */
static void fail(JNIEnv *env, int code)
{
	const git_error *e = git_error_last();
	jclass type;
	jmethodID init;
	jobject ex;

	if ((*env)->ExceptionCheck(env))
		return;
	type = (*env)->FindClass(env, "org/velneto/beedjis/GitException");
	init = (*env)->GetMethodID(env, type, "<init>", "(ILjava/lang/String;)V");
	ex = (*env)->NewObject(env, type, init, (jint)code,
		(*env)->NewStringUTF(env, e && e->message ? e->message : "libgit2 failed"));
	(*env)->Throw(env, (jthrowable)ex);
}

/* The arguments' texts; each is released by LET_GO. */
#define TEXT(name, from) const char *name = (*env)->GetStringUTFChars(env, from, NULL)
#define LET_GO(name, from) (*env)->ReleaseStringUTFChars(env, from, name)

static jbyteArray bytes(JNIEnv *env, const void *data, size_t size)
{
	jbyteArray out = (*env)->NewByteArray(env, (jsize)size);
	if (out)
		(*env)->SetByteArrayRegion(env, out, 0, (jsize)size, (const jbyte *)data);
	return out;
}

static jstring hex(JNIEnv *env, const git_oid *id)
{
	char text[GIT_OID_HEXSZ + 1];
	return (*env)->NewStringUTF(env, git_oid_tostr(text, sizeof text, id));
}

/* The object that [rev] names in [dir], peeled to [type]. */
static int peeled(git_repository **repo, git_object **out, const char *dir, const char *rev, git_object_t type)
{
	git_object *named = NULL;
	int rc = git_repository_open(repo, dir);
	if (rc == 0)
		rc = git_revparse_single(&named, *repo, rev);
	if (rc == 0)
		rc = git_object_peel(out, named, type);
	git_object_free(named);
	return rc;
}

JNIEXPORT void JNICALL Java_org_velneto_beedjis_Git_clone(JNIEnv *env, jclass cls, jstring url, jstring dir)
{
	TEXT(u, url);
	TEXT(d, dir);
	git_clone_options options = GIT_CLONE_OPTIONS_INIT;
	git_repository *repo = NULL;
	int rc;

	options.bare = 1;
	rc = git_clone(&repo, u, d, &options);
	if (rc < 0)
		fail(env, rc);
	git_repository_free(repo);
	LET_GO(u, url);
	LET_GO(d, dir);
}

JNIEXPORT jboolean JNICALL Java_org_velneto_beedjis_Git_update(JNIEnv *env, jclass cls, jstring dir)
{
	TEXT(d, dir);
	git_repository *repo = NULL;
	git_remote *origin = NULL;
	git_reference *head = NULL, *moved = NULL;
	git_oid theirs;
	char name[1024];
	jboolean done = JNI_FALSE;
	int rc = git_repository_open(&repo, d);

	if (rc == 0)
		rc = git_remote_lookup(&origin, repo, "origin");
	if (rc == 0)
		rc = git_remote_fetch(origin, NULL, NULL, NULL);
	if (rc == 0)
		rc = git_repository_head(&head, repo);
	if (rc == 0) {
		snprintf(name, sizeof name, "refs/remotes/origin/%s", git_reference_shorthand(head));
		rc = git_reference_name_to_id(&theirs, repo, name);
	}
	if (rc == 0 && !git_oid_equal(&theirs, git_reference_target(head))) {
		rc = git_graph_descendant_of(repo, &theirs, git_reference_target(head));
		if (rc == 0) {
			git_error_set_str(GIT_ERROR_REFERENCE, "HEAD's branch can't be fast-forwarded to origin's");
			rc = GIT_ENONFASTFORWARD;
		} else if (rc == 1) {
			rc = git_reference_set_target(&moved, head, &theirs, "update: fast-forward");
			done = rc == 0;
		}
	}
	if (rc < 0)
		fail(env, rc);
	git_reference_free(moved);
	git_reference_free(head);
	git_remote_free(origin);
	git_repository_free(repo);
	LET_GO(d, dir);
	return done;
}

JNIEXPORT jobjectArray JNICALL Java_org_velneto_beedjis_Git_log(JNIEnv *env, jclass cls, jstring dir, jstring rev, jint max)
{
	TEXT(d, dir);
	TEXT(r, rev);
	git_repository *repo = NULL;
	git_object *commit = NULL;
	git_revwalk *walk = NULL;
	git_oid *ids = NULL, id;
	jsize n = 0, room = 0, i;
	jobjectArray out = NULL;
	int rc = peeled(&repo, &commit, d, r, GIT_OBJECT_COMMIT);

	if (rc == 0)
		rc = git_revwalk_new(&walk, repo);
	if (rc == 0)
		rc = git_revwalk_sorting(walk, GIT_SORT_TOPOLOGICAL | GIT_SORT_TIME);
	if (rc == 0)
		rc = git_revwalk_push(walk, git_object_id(commit));
	while (rc == 0 && n < max && (rc = git_revwalk_next(&id, walk)) == 0) {
		if (n == room) {
			room = room ? 2 * room : 64;
			ids = realloc(ids, sizeof *ids * room);
		}
		ids[n++] = id;
	}
	if (rc == GIT_ITEROVER)
		rc = 0;
	if (rc < 0) {
		fail(env, rc);
	} else {
		out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
		for (i = 0; out && i < n; i++)
			(*env)->SetObjectArrayElement(env, out, i, hex(env, &ids[i]));
	}
	free(ids);
	git_revwalk_free(walk);
	git_object_free(commit);
	git_repository_free(repo);
	LET_GO(d, dir);
	LET_GO(r, rev);
	return out;
}

JNIEXPORT jobjectArray JNICALL Java_org_velneto_beedjis_Git_signature(JNIEnv *env, jclass cls, jstring dir, jstring rev)
{
	TEXT(d, dir);
	TEXT(r, rev);
	git_repository *repo = NULL;
	git_object *commit = NULL;
	git_buf sig = { 0 }, data = { 0 };
	jobjectArray out = NULL;
	jclass type = (*env)->FindClass(env, "[B");
	int rc = peeled(&repo, &commit, d, r, GIT_OBJECT_COMMIT);

	if (rc == 0)
		rc = git_commit_extract_signature(&sig, &data, repo, (git_oid *)git_object_id(commit), NULL);
	if (rc == GIT_ENOTFOUND && commit) {
		/* a commit that carries no signature */
		out = (*env)->NewObjectArray(env, 0, type, NULL);
	} else if (rc < 0) {
		fail(env, rc);
	} else if ((out = (*env)->NewObjectArray(env, 2, type, NULL))) {
		(*env)->SetObjectArrayElement(env, out, 0, bytes(env, sig.ptr, sig.size));
		(*env)->SetObjectArrayElement(env, out, 1, bytes(env, data.ptr, data.size));
	}
	git_buf_dispose(&sig);
	git_buf_dispose(&data);
	git_object_free(commit);
	git_repository_free(repo);
	LET_GO(d, dir);
	LET_GO(r, rev);
	return out;
}

/* The entry at [path] in [rev]'s tree; GIT_ENOTFOUND with [tree] set when there is none. */
static int entry_at(git_repository **repo, git_object **tree, git_tree_entry **out,
		const char *dir, const char *rev, const char *path)
{
	int rc = peeled(repo, tree, dir, rev, GIT_OBJECT_TREE);
	return rc ? rc : git_tree_entry_bypath(out, (git_tree *)*tree, path);
}

JNIEXPORT jbyteArray JNICALL Java_org_velneto_beedjis_Git_read(JNIEnv *env, jclass cls, jstring dir, jstring rev, jstring path)
{
	TEXT(d, dir);
	TEXT(r, rev);
	TEXT(p, path);
	git_repository *repo = NULL;
	git_object *tree = NULL;
	git_tree_entry *entry = NULL;
	git_blob *blob = NULL;
	jbyteArray out = NULL;
	int rc = entry_at(&repo, &tree, &entry, d, r, p);

	/* a folder is no file */
	if (rc == 0 && git_tree_entry_type(entry) != GIT_OBJECT_BLOB)
		rc = GIT_ENOTFOUND;
	if (rc == 0)
		rc = git_blob_lookup(&blob, repo, git_tree_entry_id(entry));
	if (rc == 0)
		out = bytes(env, git_blob_rawcontent(blob), (size_t)git_blob_rawsize(blob));
	else if (!(rc == GIT_ENOTFOUND && tree))
		fail(env, rc);
	git_blob_free(blob);
	git_tree_entry_free(entry);
	git_object_free(tree);
	git_repository_free(repo);
	LET_GO(d, dir);
	LET_GO(r, rev);
	LET_GO(p, path);
	return out;
}

JNIEXPORT jstring JNICALL Java_org_velneto_beedjis_Git_entry(JNIEnv *env, jclass cls, jstring dir, jstring rev, jstring path)
{
	TEXT(d, dir);
	TEXT(r, rev);
	TEXT(p, path);
	git_repository *repo = NULL;
	git_object *tree = NULL;
	git_tree_entry *entry = NULL;
	jstring out = NULL;
	int rc = entry_at(&repo, &tree, &entry, d, r, p);

	if (rc == 0)
		out = hex(env, git_tree_entry_id(entry));
	else if (!(rc == GIT_ENOTFOUND && tree))
		fail(env, rc);
	git_tree_entry_free(entry);
	git_object_free(tree);
	git_repository_free(repo);
	LET_GO(d, dir);
	LET_GO(r, rev);
	LET_GO(p, path);
	return out;
}

JNIEXPORT jstring JNICALL Java_org_velneto_beedjis_Git_resolve(JNIEnv *env, jclass cls, jstring dir, jstring spec)
{
	TEXT(d, dir);
	TEXT(s, spec);
	git_repository *repo = NULL;
	git_object *commit = NULL;
	jstring out = NULL;
	int rc = peeled(&repo, &commit, d, s, GIT_OBJECT_COMMIT);

	if (rc == 0)
		out = hex(env, git_object_id(commit));
	else if (!(rc == GIT_ENOTFOUND && repo))
		fail(env, rc);
	git_object_free(commit);
	git_repository_free(repo);
	LET_GO(d, dir);
	LET_GO(s, spec);
	return out;
}
