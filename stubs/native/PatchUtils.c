/*
 * Stand-in for libPatchUtils.so, the JNI library behind PatchUtils.patch: it hands the work to
 * Debian's bspatch (bsdiff 4 format), which writes newPath from oldPath and patchPath, and returns
 * bspatch's exit status, or -1 when bspatch could not be run.
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_syrator_jianxianlu_PatchUtils_patch(JNIEnv *env, jclass cls,
		jstring oldPath, jstring newPath, jstring patchPath) {
	const char *oldFile = (*env)->GetStringUTFChars(env, oldPath, NULL);
	const char *newFile = (*env)->GetStringUTFChars(env, newPath, NULL);
	const char *patchFile = (*env)->GetStringUTFChars(env, patchPath, NULL);
	char *argv[] = { "bspatch", (char *) oldFile, (char *) newFile, (char *) patchFile, NULL };
	pid_t pid;
	int status = -1;
	if (posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
		status = WEXITSTATUS(status);
	} else {
		status = -1;
	}
	(*env)->ReleaseStringUTFChars(env, oldPath, oldFile);
	(*env)->ReleaseStringUTFChars(env, newPath, newFile);
	(*env)->ReleaseStringUTFChars(env, patchPath, patchFile);
	return status;
}
