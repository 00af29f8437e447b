/* XPath look-ups in a page. The reading-mode queries answer window.reading, the block rects window.blockRects.
   Injected as one javascript: call, so: block comments only, var and function declarations only. */
function xpNodes(xp, ctx) {
	var a = [], r, i;
	if (!xp) return a;
	try {
		r = document.evaluate(xp, ctx || document, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null);
		for (i = 0; i < r.snapshotLength; i++) a.push(r.snapshotItem(i));
	} catch (e) {}
	return a;
}
function xpNode(xp, ctx) {
	return xpNodes(xp, ctx)[0] || null;
}
/* A link, image or control keeps its own tag; another element gives its inside; an attribute or text its value. */
function xpHtmlOf(n) {
	if (!n) return '';
	if (n.nodeType != 1) return n.nodeValue;
	return /^(A|IMG|INPUT|BUTTON)$/.test(n.tagName) ? n.outerHTML : n.innerHTML;
}
function xpHtml(xp, ctx) {
	return xpHtmlOf(xpNode(xp, ctx));
}
function xpText(xp, ctx) {
	var n = xpNode(xp, ctx);
	return n ? (n.nodeType == 1 ? n.textContent : n.nodeValue).replace(/\s+/g, ' ').replace(/^ | $/g, '') : '';
}
/* The absolute url of a link or image element, or of a url attribute. */
function xpUrl(xp, ctx) {
	var n = xpNode(xp, ctx), a;
	if (!n) return '';
	if (n.nodeType == 1) return n.href || n.src || '';
	if (!n.nodeValue) return '';
	a = document.createElement('a');
	a.href = n.nodeValue;
	return a.href;
}
/* The node in the copy c of top that stands where n stands in top. */
function xpSame(c, top, n) {
	var p = [], i, s;
	for (; n != top; n = n.parentNode) {
		for (i = 0, s = n; (s = s.previousSibling); i++);
		p.unshift(i);
	}
	for (i = 0; i < p.length; i++) c = c.childNodes[p[i]];
	return c;
}
/* A copy of n without the skipped nodes and scripts, with absolute links and image sources, to show in another page. */
function xpPortable(n, skip) {
	var c = n.cloneNode(true), rm = [], i, e;
	skip = skip.concat(xpNodes('.//script|.//style', n));
	for (i = 0; i < skip.length; i++) {
		if (n.compareDocumentPosition(skip[i]) & 16) rm.push(xpSame(c, n, skip[i]));
	}
	for (i = 0; i < rm.length; i++) {
		if (rm[i].parentNode) rm[i].parentNode.removeChild(rm[i]);
	}
	e = c.getElementsByTagName('a');
	for (i = 0; i < e.length; i++) {
		if (e[i].getAttribute('href')) e[i].setAttribute('href', e[i].href);
	}
	e = c.getElementsByTagName('img');
	for (i = 0; i < e.length; i++) {
		if (e[i].getAttribute('src')) e[i].setAttribute('src', e[i].src);
	}
	return c;
}
function getContentHTMLFromXPath(xp, adsXp) {
	var n = xpNode(xp), c, img;
	if (!n || n.nodeType != 1) {
		window.reading.contentPathNotFound(xp);
		return;
	}
	c = xpPortable(n, xpNodes(adsXp));
	img = c.getElementsByTagName('img')[0];
	if (img && img.getAttribute('src')) window.reading.onImageLinkFound(img.getAttribute('src'));
	window.reading.setContentHTML(c.innerHTML);
}
function getTitleHTMLFromXPath(xp) {
	var n = xpNode(xp);
	if (n) window.reading.setTitleHTML(n.nodeType == 1 ? n.innerHTML : n.nodeValue);
	else window.reading.titlePathNotFound(xp);
}
function getNextLinkFromXPath(xp) {
	var u = xpUrl(xp);
	if (u) window.reading.setNextLinkUrl(u);
	else window.reading.nextLinkPathNotFound(xp);
}
function getCommentsHTMLFromXPath(xp) {
	var n = xpNode(xp);
	if (n && n.nodeType == 1) window.reading.setCommentsHTML(xpPortable(n, []).innerHTML);
	else window.reading.commentsPathNotFound();
}
/* The block's rect in page pixels. */
function getRectFromXPath(xp) {
	var n = xpNode(xp), r;
	if (n && n.nodeType == 1) {
		r = n.getBoundingClientRect();
		window.blockRects.addWebRect(xp, Math.round(r.left + window.pageXOffset), Math.round(r.top + window.pageYOffset),
				Math.round(r.width), Math.round(r.height));
	} else {
		window.blockRects.xPathNotFound(xp);
	}
}
