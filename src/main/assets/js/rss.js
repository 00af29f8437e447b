/* Feed auto-discovery: tells window.mirenrss of the first feed that the page links to
   (<link rel="alternate" type="application/rss+xml" or "application/atom+xml">). */
function discoverRssFeed() {
	var links = document.getElementsByTagName('link'), i, l, type;
	for (i = 0; i < links.length; i++) {
		l = links[i];
		type = (l.getAttribute('type') || '').toLowerCase();
		if (/(^|\s)alternate(\s|$)/i.test(l.getAttribute('rel') || '') && l.getAttribute('href')
				&& (type == 'application/rss+xml' || type == 'application/atom+xml')) {
			window.mirenrss.onRssFound(l.getAttribute('title') || document.title, l.getAttribute('href'));
			return;
		}
	}
}
