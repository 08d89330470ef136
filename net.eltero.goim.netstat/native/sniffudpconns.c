/*
 * libsniffudpconns: the native side of net.eltero.goim.sniffudpconns.SniffUdpConns for Linux.
 * nativeStartSniffing reads every packet this host sends (raw AF_PACKET socket, needs root) and,
 * for each outgoing IPv4 UDP packet whose source matches a row of the Java field conns
 * ({ip1, ip2, ip3, ip4, port, port}; ip 0.0.0.0 matches any source address), calls
 * gotOutgoing(source port, destination address, destination port, source port).
 * It returns only when the socket fails, with the reason.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <sys/socket.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/ip.h>
#include <netinet/udp.h>
#include <linux/if_packet.h>
#include <linux/if_ether.h>

static void output(JNIEnv *env, jobject obj, jmethodID out, const char *msg) {
	jstring s = (*env)->NewStringUTF(env, msg);
	(*env)->CallVoidMethod(env, obj, out, s);
	(*env)->DeleteLocalRef(env, s);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}

/* Copies conns into rows (6 ints each) under the object's monitor when change has moved. */
static int *refresh_conns(JNIEnv *env, jobject obj, jfieldID connsID, jfieldID changeID, int *rows, int *nrows, jint *last) {
	jint change;
	(*env)->MonitorEnter(env, obj);
	change = (*env)->GetIntField(env, obj, changeID);
	if (change != *last) {
		jobjectArray conns = (*env)->GetObjectField(env, obj, connsID);
		jsize n = conns ? (*env)->GetArrayLength(env, conns) : 0, i;
		rows = realloc(rows, (n ? n : 1) * 6 * sizeof(int));
		*nrows = 0;
		for (i = 0; i < n; i++) {
			jintArray row = (*env)->GetObjectArrayElement(env, conns, i);
			if (row != NULL && (*env)->GetArrayLength(env, row) >= 6) {
				(*env)->GetIntArrayRegion(env, row, 0, 6, (jint *) rows + *nrows * 6);
				(*nrows)++;
			}
			(*env)->DeleteLocalRef(env, row);
		}
		(*env)->DeleteLocalRef(env, conns);
		*last = change;
	}
	(*env)->MonitorExit(env, obj);
	return rows;
}

JNIEXPORT jstring JNICALL Java_net_eltero_goim_sniffudpconns_SniffUdpConns_nativeStartSniffing(JNIEnv *env, jobject obj) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID out = (*env)->GetMethodID(env, cls, "output", "(Ljava/lang/String;)V");
	jmethodID got = (*env)->GetMethodID(env, cls, "gotOutgoing", "(IJII)V");
	jfieldID connsID = (*env)->GetFieldID(env, cls, "conns", "[[I");
	jfieldID changeID = (*env)->GetFieldID(env, cls, "change", "I");
	unsigned char buf[65536];
	char msg[256];
	int *rows = NULL, nrows = 0, fd;
	jint last = -1;

	if (out == NULL || got == NULL || connsID == NULL || changeID == NULL)
		return NULL;
	/* ETH_P_ALL: sockets bound to one protocol only see received packets, not sent ones.
	 * SOCK_DGRAM strips the link-level header, so buf starts at the IP header on every device. */
	fd = socket(AF_PACKET, SOCK_DGRAM, htons(ETH_P_ALL));
	if (fd < 0) {
		snprintf(msg, sizeof msg, "Unable to open packet socket: %s", strerror(errno));
		output(env, obj, out, msg);
		return (*env)->NewStringUTF(env, msg);
	}
	output(env, obj, out, "Sniffing outgoing UDP packets");
	for (;;) {
		struct sockaddr_ll from;
		socklen_t fromlen = sizeof from;
		struct iphdr *ip = (struct iphdr *) buf;
		struct udphdr *udp;
		unsigned char src[4];
		int sport, i;
		ssize_t len = recvfrom(fd, buf, sizeof buf, 0, (struct sockaddr *) &from, &fromlen);
		if (len < 0) {
			if (errno == EINTR)
				continue;
			snprintf(msg, sizeof msg, "Sniffing stopped: %s", strerror(errno));
			break;
		}
		/* A packet sent over lo is seen twice: once outgoing and once as received (PACKET_HOST);
		 * only the outgoing copy counts. */
		if (from.sll_pkttype != PACKET_OUTGOING || from.sll_protocol != htons(ETH_P_IP))
			continue;
		if (len < (ssize_t) sizeof(struct iphdr) || ip->version != 4 || ip->protocol != IPPROTO_UDP
				|| (ntohs(ip->frag_off) & IP_OFFMASK) != 0 || len < ip->ihl * 4 + (ssize_t) sizeof(struct udphdr))
			continue;
		udp = (struct udphdr *) (buf + ip->ihl * 4);
		sport = ntohs(udp->source);
		memcpy(src, &ip->saddr, 4);
		rows = refresh_conns(env, obj, connsID, changeID, rows, &nrows, &last);
		for (i = 0; i < nrows; i++) {
			int *r = rows + i * 6;
			if (sport < r[4] || sport > r[5])
				continue;
			if ((r[0] | r[1] | r[2] | r[3]) != 0 && (r[0] != src[0] || r[1] != src[1] || r[2] != src[2] || r[3] != src[3]))
				continue;
			(*env)->CallVoidMethod(env, obj, got, sport, (jlong) ntohl(ip->daddr), ntohs(udp->dest), sport);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
			break;
		}
	}
	close(fd);
	free(rows);
	output(env, obj, out, msg);
	return (*env)->NewStringUTF(env, msg);
}
