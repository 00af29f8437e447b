/* Runs the WML decks that WMLParserHandler turns into HTML: one card shown at a time, $(variables) from the
   card's fields, links, forms (go with postfields), selects and timers. Leaving the deck goes through
   window.wap; a card of the deck (#id) is shown here. */
var nsWMLTimeout = null;
var nsWMLTimerForm = null;
var nsWMLLeft = false;

function nsWMLOnLoad() {
	var m = document.getElementsByTagName('meta'), c, t, i;
	nsWMLShowCard(location.hash.substring(1));
	window.onhashchange = function () {
		nsWMLShowCard(location.hash.substring(1));
	};
	/* A refresh to script is run here, as a WebView may not follow one; nsOnRefresh acts only once. */
	for (i = 0; i < m.length; i++) {
		c = m[i].getAttribute('content') || '';
		t = c.indexOf('javascript:');
		if (/^refresh$/i.test(m[i].getAttribute('http-equiv')) && t > 0) {
			nsWMLLater(c.substring(t + 11), parseInt(c, 10) > 0 && nsWMLTimeout != null ? nsWMLTimeout : parseInt(c, 10) * 1000);
		}
	}
	if (nsWMLTimerForm && nsWMLTimeout != null) {
		nsWMLLater('nsWMLcheckForm(document.getElementById("' + nsWMLTimerForm + '"))', nsWMLTimeout);
	}
}

function nsWMLLater(code, ms) {
	setTimeout(function () {
		eval(code);
	}, ms);
}

/* Shows the card with the id, or the first card. */
function nsWMLShowCard(id) {
	var d = document.getElementsByTagName('div'), cards = [], card = null, i;
	for (i = 0; i < d.length; i++) {
		if (d[i].className == 'card') {
			cards.push(d[i]);
			if (id && d[i].id == id) card = d[i];
		}
	}
	card = card || cards[0];
	for (i = 0; i < cards.length; i++) cards[i].style.display = cards[i] == card ? 'block' : 'none';
}

/* The value of a WML variable: a field, a select, a setvar or a select's index. */
function nsWMLvar(name) {
	var e = document.getElementById('__wmlbrowser_' + name) || document.getElementById(name);
	return e && e.value || '';
}

/* Puts the variables' values in s: $name, $(name) and $(name:e|u|n); $$ is $. In an href a value is
   url-escaped unless :n or :u says otherwise. */
function nsWMLreplaceValues(s, attr) {
	return s.replace(/\$\$|\$\((\w+)(?::(\w+))?\)|\$(\w+)/g, function (m, name, conv, name2) {
		var v, c;
		if (m == '$$') return '$';
		v = nsWMLvar(name || name2);
		c = (conv || '').charAt(0).toLowerCase();
		if (c == 'u') return decodeURIComponent(v);
		return c == 'e' || attr == 'href' && c != 'n' ? encodeURIComponent(v) : v;
	});
}

function nsWMLGo(url, redirect) {
	if (url.charAt(0) == '#') nsWMLShowCard(url.substring(1));
	else if (redirect) window.wap.onRedirect(url);
	else window.wap.onGo(url);
}

function nsWMLcheckLink(a) {
	var h = a.getAttribute('href');
	if (h) nsWMLGo(nsWMLreplaceValues(h, 'href'), false);
	return false;
}

/* A go: its postfields, with the variables put in, go to the target by post or in the url. */
function nsWMLcheckForm(f) {
	var url = nsWMLreplaceValues(f.getAttribute('origaction') || '', 'href'), e = f.elements, q = [], v, i;
	for (i = 0; i < e.length; i++) {
		v = e[i].getAttribute('origvalue');
		if (e[i].name && v != null) q.push(encodeURIComponent(e[i].name) + '=' + encodeURIComponent(nsWMLreplaceValues(v, 'value')));
	}
	if (q.length) url += (url.indexOf('?') < 0 ? '?' : '&') + q.join('&');
	if (/^post$/i.test(f.getAttribute('method') || '')) window.wap.onPost(url);
	else nsWMLGo(url, false);
	return false;
}

/* Keeps the select's index variable (counted from 1) and follows the chosen option's onpick. */
function nsWMLcheckSelect(s) {
	var o = s.options[s.selectedIndex], n = s.nextSibling;
	while (n && n.nodeType != 1) n = n.nextSibling;
	if (n && n.className == 'ivalue') n.value = s.selectedIndex + 1;
	if (o && o.onclick) o.onclick();
}

/* A card's onenterforward or ontimer target. */
function nsOnRefresh(href) {
	if (!nsWMLLeft) {
		nsWMLLeft = true;
		nsWMLGo(nsWMLreplaceValues(href, 'href'), true);
	}
}

/* The card's timer, in tenths of a second. */
function nsWMLStartTimer(value) {
	nsWMLTimeout = value * 100;
}

/* A go form to send when the card's timer runs out. */
function nsWMLRegisterTimer(type, id) {
	nsWMLTimerForm = id;
}

function setTextSize(size) {
	document.body.style.fontSize = size;
}

function setNightMode(on) {
	var l = document.getElementsByTagName('link'), i;
	for (i = 0; i < l.length; i++) {
		if (l[i].href.indexOf('/css/wml') >= 0) l[i].href = 'file:///android_asset/css/' + (on == 'true' ? 'wml_night.css' : 'wml.css');
	}
}
