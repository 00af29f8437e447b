/* phpwind forms, with js/forum_common.js and js/xpath.js: the login form asks how the user is named, and the
   post editor writes its own frame back into the text field when the form is sent. */
function doLoggingPhpWind73(user, pwd, xp) {
	var f = xpNode(xp[0]);
	if (f) {
		fcSet(f, './/select[@name="lgt"]', '0');
		doLogging(user, pwd, xp);
	}
}
/* Puts the text in the field and in the editor's frame. */
function pwSetContent(f, xp, text) {
	var fr = f.getElementsByTagName('iframe'), b, i;
	fcSet(f, xp, text);
	for (i = 0; i < fr.length; i++) {
		b = fr[i].contentDocument && fr[i].contentDocument.body;
		if (b) b.innerHTML = text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/\n/g, '<br />');
	}
}
/* An empty subject leaves the form its own, as a reply has. */
function doPostingPhpWind75Sp3(subject, content, xp) {
	var f = xpNode(xp[0]);
	if (f) {
		if (subject) fcSet(f, xp[1], subject);
		pwSetContent(f, xp[2], content);
		fcSubmit(f);
	}
}
function doFastPostingPhpWind75Sp3(content, xp) {
	var f = xpNode(xp[0]);
	if (f) {
		pwSetContent(f, xp[1], content);
		fcSubmit(f);
	}
}
/* A reply carries its subject in a hidden field, and a quote is put in the editor's frame. */
function detectPostingDataPhpWind(resultMsg, subject, content, errorAlert, loginForm) {
	var d = window.forumDetector, s = xpNode(subject), c = xpNode(content), b;
	if (xpNode(loginForm)) {
		d.shouldLoginFirst(xpText(errorAlert));
	} else {
		b = c && !c.value && c.form && c.form.getElementsByTagName('iframe')[0];
		b = b && b.contentDocument && b.contentDocument.body;
		d.setPostingData(xpText(resultMsg), s && s.type != 'hidden' ? s.value : null, c ? (b ? b.innerHTML : c.value) : null);
	}
	d.onAllDataReady();
}
