/* Tells window.forumTypeDetector the forum engine that the page's generator meta names ('' when none). */
function detectForumIdentity() {
	var m = document.getElementsByTagName('meta'), g = '', i;
	for (i = 0; i < m.length && !g; i++) {
		if ((m[i].getAttribute('name') || '').toLowerCase() == 'generator') g = m[i].getAttribute('content') || '';
	}
	window.forumTypeDetector.onIdentityDetected(g);
}
