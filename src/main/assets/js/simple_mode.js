/* Simple mode, with js/xpath.js: gives window.simple the transcoded page's content and the link to its next
   part ('' on the last part), which the page's "next page" link names. */
function detectSimpleData() {
	var next = xpNode('//a[normalize-space(.)="\u4e0b\u4e00\u9875" or normalize-space(.)="\u4e0b\u9875" or normalize-space(.)="Next page"]');
	window.simple.onContentDetected(xpPortable(document.body, next ? [next] : []).innerHTML, next ? next.href : '');
}
