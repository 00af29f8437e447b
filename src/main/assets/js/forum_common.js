/* Forum pages: reads the page's data by the rule's XPaths (with js/xpath.js) and reports it to
   window.forumDetector; fills in and sends the forum's own forms. detectBodyAttr needs no other script.
   A list argument is an array of XPaths; a relative XPath is taken from its list item or form. */
function detectBodyAttr(attr, param) {
	window.forumDetector.onParamDetected(param, document.body.getAttribute(attr) || '');
}
/* One forum record; the reader splits it and needs every field, so an empty one is a space. */
function fcRecord(v) {
	for (var i = 0; i < v.length; i++) v[i] = v[i] || ' ';
	return '=Forum=' + v.join('=Field=');
}
function detectForumList(r, r2) {
	var d = window.forumDetector, cats = xpNodes(r[0]), st, f, s, i, j;
	for (i = 0; i < cats.length; i++) {
		d.onCategoryDetected(xpText(r[1], cats[i]));
		st = r.slice(2);
		f = xpNodes(st[0], cats[i]);
		if (!f.length && r2) {
			st = r2;
			f = xpNodes(st[0], cats[i]);
		}
		s = '';
		for (j = 0; j < f.length; j++) {
			s += fcRecord([xpText(st[1], f[j]), xpUrl(st[2], f[j]), xpUrl(st[3], f[j]), xpText(st[4], f[j])]);
		}
		if (s) d.onForumsDetected(s);
	}
	d.onAllDataReady();
}
function fcThreads(add, rows, x) {
	for (var i = 0; i < rows.length; i++) {
		if (xpText(x[0], rows[i])) window.forumDetector[add](xpText(x[0], rows[i]), xpUrl(x[1], rows[i]),
				xpUrl(x[2], rows[i]), xpText(x[3], rows[i]), xpText(x[4], rows[i]), xpText(x[5], rows[i]));
	}
}
function detectArticleList(paging, newThread, stick, normal, title, link, icon, author, nums, lastpost,
		subBox, sub, subTitle, subLink, subNum) {
	var d = window.forumDetector, box = xpNode(subBox), x = [title, link, icon, author, nums, lastpost],
		n = box ? xpNodes(sub, box) : [], i;
	d.addArticleListCommonData(xpHtml(paging), xpHtml(newThread));
	for (i = 0; i < n.length; i++) d.addSubforum(xpText(subTitle, n[i]), xpUrl(subLink, n[i]), xpText(subNum, n[i]));
	fcThreads('addStickThread', xpNodes(stick), x);
	fcThreads('addNormalThread', xpNodes(normal), x);
	d.onAllDataReady();
}
function detectArticleDetail(paging, reply, post, content, authorId, authorIcon, authorTitle, floor, postTime,
		fastReply, fastForm, fastText) {
	var d = window.forumDetector, n = xpNodes(post), f = xpNode(fastForm), img, i;
	d.setArticleDetailCommonData(xpHtml(paging), xpHtml(reply));
	for (i = 0; i < n.length; i++) {
		img = xpNode(authorIcon, n[i]);
		d.addPost(xpHtml(content, n[i]), xpText(authorId, n[i]), xpUrl(authorIcon, n[i]),
				img && img.nodeType == 1 && img.getAttribute('onerror') || '', xpText(authorTitle, n[i]),
				xpText(floor, n[i]), xpText(postTime, n[i]), xpHtml(fastReply, n[i]));
	}
	if (f && xpNode(fastText, f)) d.showFastPost();
	d.onAllDataReady();
}
function detectCommonData(userMenu, navBar, fastLoginForm, searchBtn) {
	var d = window.forumDetector;
	d.setCommonData(xpHtml(userMenu), xpHtml(navBar), xpHtml(searchBtn));
	if (xpNode(fastLoginForm)) d.onFastLoginDetected();
}
function detectLoginShowMessage(showMsg) {
	window.forumDetector.setShowMessage(xpText(showMsg));
	window.forumDetector.onAllDataReady();
}
/* A subject or content field that the page lacks is null: a reply has no subject. */
function detectPostingData(resultMsg, subject, content, errorAlert, loginForm) {
	var d = window.forumDetector, s = xpNode(subject), c = xpNode(content);
	if (xpNode(loginForm)) d.shouldLoginFirst(xpText(errorAlert));
	else d.setPostingData(xpText(resultMsg), s ? s.value : null, c ? c.value : null);
	d.onAllDataReady();
}
function detectSearchData(form, loginForm, list, article, title, link, author, nums, lastpost, errorAlert,
		result, paging, showMsg) {
	var d = window.forumDetector, box = xpNode(list), n = box ? xpNodes(article, box) : [], i;
	if (xpNode(loginForm)) d.shouldLoginFirst(xpText(errorAlert));
	else if (xpNode(form)) d.showSearch();
	for (i = 0; i < n.length; i++) {
		d.addOneSearchResult(xpText(title, n[i]), xpUrl(link, n[i]), xpText(author, n[i]), xpText(nums, n[i]),
				xpText(lastpost, n[i]));
	}
	d.showSearchResultString(xpText(result) || xpText(showMsg), xpHtml(paging));
	d.onAllDataReady();
}
function fcSet(f, xp, v) {
	var n = xpNode(xp, f);
	if (n) n.value = v;
	return n;
}
/* Sends the form by its own submit button, so that the button's name and the form's checks go with it. */
function fcSubmit(f) {
	var b = xpNode('.//*[@type="submit" or @type="image" or (self::button and not(@type))]', f);
	if (b && b.click) b.click();
	else f.submit();
}
function doLogging(user, pwd, xp) {
	var f = xpNode(xp[0]);
	if (f) {
		fcSet(f, xp[1], user);
		fcSet(f, xp[2], pwd);
		fcSubmit(f);
	}
}
/* An empty subject leaves the form its own, as a reply has. */
function doPosting(subject, content, xp) {
	var f = xpNode(xp[0]);
	if (f) {
		if (subject) fcSet(f, xp[1], subject);
		fcSet(f, xp[2], content);
		fcSubmit(f);
	}
}
function doFastPosting(content, xp) {
	var f = xpNode(xp[0]);
	if (f) {
		fcSet(f, xp[1], content);
		fcSubmit(f);
	}
}
function doSearch(keyword, xp) {
	var f = xpNode(xp[0]);
	if (f) {
		fcSet(f, xp[1], keyword);
		fcSubmit(f);
	}
}
