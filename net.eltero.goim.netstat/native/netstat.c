/*
 * libnetstat: the native side of net.eltero.goim.netstat.NetStat for Linux.
 * nativeGetUdpPortsApps reports every bound UDP port with the executable of its owning process
 * (/proc/net/udp and udp6, socket inode -> /proc/<pid>/fd -> /proc/<pid>/exe);
 * getModulesFromProcess lists the files a process has mapped (/proc/<pid>/maps).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <dirent.h>
#include <unistd.h>
#include <limits.h>

typedef struct {
	unsigned char ip[4];
	int port;
	unsigned long inode;
	int pid;
} udp_entry;

typedef struct {
	udp_entry *entries;
	int count, capacity;
} udp_table;

/* Reads one of /proc/net/udp, /proc/net/udp6. An IPv6 socket counts only when its address is the
 * wildcard (reported as 0.0.0.0) or an IPv4-mapped one. */
static void read_udp_table(udp_table *t, const char *file, int v6) {
	char line[512], addr[64];
	FILE *f = fopen(file, "r");
	if (!f)
		return;
	if (!fgets(line, sizeof line, f)) { /* header */
		fclose(f);
		return;
	}
	while (fgets(line, sizeof line, f)) {
		unsigned int port, w[4] = {0, 0, 0, 0};
		unsigned long inode;
		udp_entry e;
		/* sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid timeout inode */
		if (sscanf(line, "%*s %63[0-9A-Fa-f]:%x %*s %*s %*s %*s %*s %*s %*s %lu", addr, &port, &inode) != 3)
			continue;
		if (v6) {
			if (strlen(addr) != 32 || sscanf(addr, "%8x%8x%8x%8x", &w[0], &w[1], &w[2], &w[3]) != 4)
				continue;
			/* the kernel prints each 32-bit word as it lies in memory, read back the same way */
			if (w[0] == 0 && w[1] == 0 && w[2] == 0 && w[3] == 0)
				;
			else if (w[0] == 0 && w[1] == 0 && !memcmp(&w[2], "\0\0\xff\xff", 4))
				w[0] = w[3];
			else
				continue;
		} else if (sscanf(addr, "%8x", &w[0]) != 1)
			continue;
		memcpy(e.ip, &w[0], 4);
		e.port = port;
		e.inode = inode;
		e.pid = 0;
		if (t->count == t->capacity) {
			t->capacity = t->capacity ? t->capacity * 2 : 64;
			t->entries = realloc(t->entries, t->capacity * sizeof(udp_entry));
		}
		t->entries[t->count++] = e;
	}
	fclose(f);
}

/* Finds the owning process of each entry through the socket links in /proc/<pid>/fd. */
static void find_owners(udp_table *t) {
	DIR *proc = opendir("/proc");
	struct dirent *p;
	if (!proc)
		return;
	while ((p = readdir(proc)) != NULL) {
		char path[300], link[64];
		DIR *fds;
		struct dirent *fd;
		if (!isdigit((unsigned char) p->d_name[0]))
			continue;
		snprintf(path, sizeof path, "/proc/%s/fd", p->d_name);
		if ((fds = opendir(path)) == NULL)
			continue;
		while ((fd = readdir(fds)) != NULL) {
			char fdpath[PATH_MAX];
			unsigned long inode;
			ssize_t n;
			int i;
			snprintf(fdpath, sizeof fdpath, "%s/%s", path, fd->d_name);
			n = readlink(fdpath, link, sizeof link - 1);
			if (n <= 0)
				continue;
			link[n] = 0;
			if (sscanf(link, "socket:[%lu]", &inode) != 1)
				continue;
			for (i = 0; i < t->count; i++)
				if (t->entries[i].inode == inode && t->entries[i].pid == 0)
					t->entries[i].pid = atoi(p->d_name);
		}
		closedir(fds);
	}
	closedir(proc);
}

JNIEXPORT void JNICALL Java_net_eltero_goim_netstat_NetStat_nativeGetUdpPortsApps(JNIEnv *env, jobject obj) {
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "addUdpPortApp",
			"(IIIIILjava/lang/String;)V");
	udp_table t = {NULL, 0, 0};
	int i;
	if (add == NULL)
		return;
	read_udp_table(&t, "/proc/net/udp", 0);
	read_udp_table(&t, "/proc/net/udp6", 1);
	find_owners(&t);
	for (i = 0; i < t.count; i++) {
		udp_entry *e = &t.entries[i];
		char exe[64], path[PATH_MAX];
		ssize_t n;
		jstring jpath;
		/* ports of processes we cannot see (or kernel sockets) have no executable to report */
		if (e->pid == 0)
			continue;
		snprintf(exe, sizeof exe, "/proc/%d/exe", e->pid);
		n = readlink(exe, path, sizeof path - 1);
		if (n <= 0)
			continue;
		path[n] = 0;
		jpath = (*env)->NewStringUTF(env, path);
		(*env)->CallVoidMethod(env, obj, add, e->ip[0], e->ip[1], e->ip[2], e->ip[3], e->port, jpath);
		(*env)->DeleteLocalRef(env, jpath);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	free(t.entries);
}

JNIEXPORT jobjectArray JNICALL Java_net_eltero_goim_netstat_NetStat_getModulesFromProcess(JNIEnv *env, jobject obj, jlong pid) {
	char file[64], line[PATH_MAX + 256];
	char **names = NULL;
	int n = 0, cap = 0, i;
	jobjectArray result;
	FILE *f;
	snprintf(file, sizeof file, "/proc/%lld/maps", (long long) pid);
	if ((f = fopen(file, "r")) != NULL) {
		while (fgets(line, sizeof line, f)) {
			/* address perms offset dev inode pathname; only mapped files have a path */
			char *path = strchr(line, '/');
			size_t len;
			if (path == NULL)
				continue;
			len = strcspn(path, "\n");
			path[len] = 0;
			for (i = 0; i < n && strcmp(names[i], path); i++)
				;
			if (i < n)
				continue;
			if (n == cap) {
				cap = cap ? cap * 2 : 32;
				names = realloc(names, cap * sizeof(char *));
			}
			names[n++] = strdup(path);
		}
		fclose(f);
	}
	result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, names[i]);
		if (result != NULL)
			(*env)->SetObjectArrayElement(env, result, i, s);
		(*env)->DeleteLocalRef(env, s);
		free(names[i]);
	}
	free(names);
	return result;
}
