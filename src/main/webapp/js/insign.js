/*
 * Unterschriftsseite: lädt die Dokumente eines Vorgangs (/get/documents/full), zeigt die Seiten als
 * Bilder mit den Unterschriftsfeldern und speichert eine auf dem Canvas gezeichnete Unterschrift
 * (/rest/store/documents). In der Vorgangsverwaltung listet es die Vorgänge (/get/sessions). Auf der Seite
 * signapp koppelt es das Smartphone mit dem Code aus dem Link und sendet die dort gezeichnete Unterschrift.
 */
(function () {
	'use strict';

	var ctx = '', sessionid, statusEl;

	function url(path, params) {
		var q = [];
		for (var k in params) {
			if (params[k] !== undefined && params[k] !== null) {
				q.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));
			}
		}
		return ctx + path + (q.length ? '?' + q.join('&') : '');
	}

	// JSON-Anfrage mit Cookie der Browsersitzung; Fehler (HTTP oder error != 0) werden geworfen
	function request(method, path, params, body) {
		var opts = { method: method, credentials: 'same-origin',
			headers: { 'X-Requested-With': 'XMLHttpRequest', 'Accept': 'application/json' } };
		if (body !== undefined) {
			opts.headers['Content-Type'] = 'application/json';
			opts.body = JSON.stringify(body);
		}
		return fetch(url(path, params), opts).then(function (resp) {
			return resp.json().catch(function () { return null; }).then(function (data) {
				if (!resp.ok || !data || data.error) {
					throw new Error((data && data.message) || ('HTTP ' + resp.status));
				}
				return data;
			});
		});
	}

	function el(tag, attrs, text) {
		var e = document.createElement(tag);
		for (var k in attrs || {}) {
			e.setAttribute(k, attrs[k]);
		}
		if (text !== undefined) {
			e.textContent = text;
		}
		return e;
	}

	function status(text) {
		statusEl.textContent = text;
		statusEl.className = /^Fehler/.test(text) ? 'error' : '';
	}

	/* ---------- Dokumente und Unterschriftsfelder ---------- */

	var root, onlyDoc;

	function load() {
		status('Dokumente werden geladen …');
		request('GET', '/get/documents/full', { sessionid: sessionid, includeAnnotations: true })
			.then(function (data) {
				root.innerHTML = '';
				(data.documents || []).forEach(function (doc) {
					if (!onlyDoc || doc.docid === onlyDoc) {
						root.appendChild(renderDoc(doc));
					}
				});
				status('');
			})
			.catch(function (e) { status('Fehler: ' + e.message); });
	}

	// Speichert die Lesebestätigung und die übergebenen Felder eines Dokuments (JSONSessionData)
	function store(doc, annotations) {
		var body = { documents: [{
			docid: doc.docid,
			hasbeenread: true,
			hasbeenchanged: doc.hasbeenchanged,
			hasbeenedited: doc.hasbeenedited,
			userAusgefuellt: doc.userAusgefuellt,
			annotations: annotations
		}] };
		status('Wird gespeichert …');
		return request('POST', '/rest/store/documents', { sessionid: sessionid }, body)
			.then(load)
			.catch(function (e) { status('Fehler: ' + e.message); });
	}

	function renderDoc(doc) {
		var fields = (doc.annotations || []).filter(function (a) { return a.type === 'signature_marker'; });
		var pages = doc.numberofpages || 1;
		var sec = el('section');
		sec.appendChild(el('h2', {}, doc.displayname));
		sec.appendChild(el('p', {}, 'Pflichtunterschriften: ' + (doc.numberOfSignaturesNeededDone || 0)
			+ ' von ' + (doc.numberOfSignaturesNeeded || 0) + ', Seiten: ' + pages));

		var p = el('p');
		p.appendChild(el('a', { href: url('/get/document', { sessionid: sessionid, docid: doc.docid }) }, 'Dokument herunterladen'));
		if (doc.mustberead && !doc.hasbeenread) {
			p.appendChild(document.createTextNode(' '));
			var read = el('button', { type: 'button' }, 'Gelesen bestätigen');
			read.onclick = function () { store(doc, []); };
			p.appendChild(el('span', {}, ' ' + (doc.mustbereadText || '') + ' '));
			p.appendChild(read);
		}
		sec.appendChild(p);

		var ul = el('ul');
		fields.forEach(function (f) {
			var page = f.position ? f.position.page : 0;
			var li = el('li', {}, 'Unterschriftsfeld ' + f.id + ' (Seite ' + (page + 1) + ', '
				+ (f.required ? 'Pflicht' : 'optional') + '): ' + (f.signatureBitmap ? 'unterschrieben ' : 'offen '));
			if (!f.signatureBitmap) {
				var b = el('button', { type: 'button' }, 'Unterschreiben');
				b.onclick = function () { openPad(doc, f); };
				li.appendChild(b);
			}
			ul.appendChild(li);
		});
		// PDF-Dokumente (nur sie haben Seitenverhältnisse) ohne Felder: freie Unterschrift auf der letzten Seite
		if (!fields.length && doc.ratios && doc.ratios.length) {
			var li = el('li', {}, 'Keine Unterschriftsfelder. ');
			var b = el('button', { type: 'button' }, 'Unterschrift auf Seite ' + pages + ' hinzufügen');
			b.onclick = function () {
				openPad(doc, { id: 'frei_' + Date.now(), type: 'signature_marker', required: false,
					position: { page: pages - 1, x0: 0.55, y0: 0.85, w: 0.35, h: 0.08 } });
			};
			li.appendChild(b);
			ul.appendChild(li);
		}
		sec.appendChild(ul);

		for (var i = 0; i < pages; i++) {
			var div = el('div', { 'class': 'page' });
			div.appendChild(el('img', { 'class': 'pageimg', loading: 'lazy', alt: 'Seite ' + (i + 1),
				src: url('/image/getdocumentpageimage', { sessionid: sessionid, docid: doc.docid, page: i }) }));
			fields.forEach(function (f) {
				var pos = f.position;
				if (!pos || pos.page !== i) {
					return;
				}
				var box = el('div', { 'class': 'field' + (f.signatureBitmap ? ' signed' : ''), title: f.id,
					style: 'left:' + pos.x0 * 100 + '%;top:' + pos.y0 * 100 + '%;width:' + pos.w * 100 + '%;height:' + pos.h * 100 + '%' });
				if (f.signatureBitmap) {
					box.appendChild(el('img', { src: f.signatureBitmap, alt: 'Unterschrift' }));
				} else {
					box.onclick = function () { openPad(doc, f); };
				}
				div.appendChild(box);
			});
			sec.appendChild(div);
		}
		return sec;
	}

	/* ---------- Unterschriftenfeld (Canvas) ---------- */

	var pad, canvas, g, lines, drawing, last, padDoc, padField;

	function initPad() {
		pad = document.getElementById('pad');
		canvas = pad.querySelector('canvas');
		g = canvas.getContext('2d');
		canvas.addEventListener('pointerdown', function (e) {
			drawing = true;
			last = point(e);
			canvas.setPointerCapture(e.pointerId);
			stroke(last, last);
			e.preventDefault();
		});
		canvas.addEventListener('pointermove', function (e) {
			if (drawing) {
				var p = point(e);
				stroke(last, p);
				last = p;
				e.preventDefault();
			}
		});
		canvas.addEventListener('pointerup', function () { drawing = false; });
		canvas.addEventListener('pointercancel', function () { drawing = false; });
		pad.addEventListener('click', function (e) {
			var act = e.target.getAttribute('data-act');
			if (act === 'clear') {
				clearPad();
			} else if (act === 'cancel') {
				pad.hidden = true;
				if (app) {
					cancelApp();
				}
			} else if (act === 'save') {
				savePad();
			}
		});
	}

	function point(e) {
		var r = canvas.getBoundingClientRect();
		return { x: Math.round((e.clientX - r.left) * canvas.width / r.width),
			y: Math.round((e.clientY - r.top) * canvas.height / r.height) };
	}

	// zeichnet eine Teilstrecke und merkt sie als JSONSignatureLine
	function stroke(a, b) {
		g.beginPath();
		g.moveTo(a.x, a.y);
		g.lineTo(b.x, b.y);
		g.stroke();
		lines.push({ lx: a.x, ly: a.y, mx: b.x, my: b.y, t: Date.now() });
	}

	function clearPad() {
		g.clearRect(0, 0, canvas.width, canvas.height);
		g.lineWidth = 3;
		g.lineCap = 'round';
		g.strokeStyle = '#000033';
		lines = [];
	}

	function openPad(doc, field) {
		padDoc = doc;
		padField = field;
		clearPad();
		document.getElementById('padtitle').textContent = 'Unterschrift für „' + doc.displayname + '“, Feld ' + field.id;
		pad.hidden = false;
	}

	// PNG der Unterschrift, auf die gezeichnete Fläche zugeschnitten; null wenn zu wenig gezeichnet
	// wurde (der Server nimmt nur Bilder mit mindestens 500 sichtbaren Pixeln an)
	function signatureBitmap() {
		var w = canvas.width, h = canvas.height, data = g.getImageData(0, 0, w, h).data;
		var n = 0, x0 = w, y0 = h, x1 = -1, y1 = -1;
		for (var y = 0; y < h; y++) {
			for (var x = 0; x < w; x++) {
				if (data[(y * w + x) * 4 + 3]) {
					n++;
					x0 = Math.min(x0, x); x1 = Math.max(x1, x);
					y0 = Math.min(y0, y); y1 = Math.max(y1, y);
				}
			}
		}
		if (n < 500) {
			return null;
		}
		x0 = Math.max(0, x0 - 5); y0 = Math.max(0, y0 - 5);
		var cw = Math.min(w, x1 + 6) - x0, ch = Math.min(h, y1 + 6) - y0;
		var c = el('canvas', { width: cw, height: ch });
		c.getContext('2d').drawImage(canvas, x0, y0, cw, ch, 0, 0, cw, ch);
		return c.toDataURL('image/png');
	}

	function savePad() {
		var bitmap = lines.length ? signatureBitmap() : null;
		if (!bitmap) {
			alert('Bitte unterschreiben Sie deutlich im Feld.');
			return;
		}
		pad.hidden = true;
		if (app) {
			return sendSignature(bitmap);
		}
		// JSONAnnotation vom Typ signature_marker mit Bitmap und Linienzügen (JSONSignatureData)
		store(padDoc, [{
			id: padField.id,
			type: 'signature_marker',
			position: padField.position,
			required: padField.required,
			signatureBitmap: bitmap,
			signatureData: { lines: lines, clientplatform: 'Browser ' + (navigator.platform || ''),
				clienttimestamp: new Date().toISOString() }
		}]);
	}

	/* ---------- Vorgangsverwaltung ---------- */

	function loadSessions(list) {
		request('GET', '/get/sessions', { sessionid: sessionid })
			.then(function (data) {
				(data.sessions || []).forEach(function (s) {
					var li = el('li');
					li.appendChild(el('a', { href: url('/persistence/load', { sessionid: sessionid, sessionidtoload: s.sessionid }) },
						s.displayname || s.sessionid));
					li.appendChild(document.createTextNode(' (' + (s.modified || s.created || '') + ', '
						+ (s.numberOfDocuments || 0) + ' Dokumente' + (s.completed ? ', abgeschlossen' : '') + ')'));
					list.appendChild(li);
				});
				if (!list.children.length) {
					list.appendChild(el('li', {}, 'Keine Vorgänge vorhanden.'));
				}
			})
			.catch(function (e) { status('Fehler: ' + e.message); });
	}

	/* ---------- Unterschreiben ohne App (signapp) ---------- */

	var app, messages, device, meta;

	function hex(bytes) {
		return Array.prototype.map.call(bytes, function (b) { return ('0' + b.toString(16)).slice(-2); }).join('');
	}

	// Mit dem Code aus dem Link koppeln (Berater- oder Kundencode), das Token für diese Browsersitzung merken
	function pairApp(code) {
		var input = { pairingCode: code, deviceID: 'browser-' + Date.now(), deviceDisplayName: 'Browser ' + (navigator.platform || ''), isApplos: true };
		request('POST', '/rest/mobilepairing/whoispairingmobile', null, input)
			.then(function (who) {
				device = { clienttype: who.message === 'kunde' ? 'smartphonekunde' : 'smartphone' };
				return request('POST', '/rest/mobilepairing/pairmobile', null, input);
			})
			.then(function (paired) {
				device.userID = paired.userID;
				device.pairingToken = paired.pairingToken;
				sessionStorage.setItem('signapp' + code, JSON.stringify(device));
				waitApp();
			})
			.catch(function (e) { status('Fehler: ' + e.message); });
	}

	// Long polling: registerclient nennt zuerst den Vorgang (SESSION_VORHANDEN) und wartet danach auf eine Nachricht des PCs
	function waitApp() {
		request('POST', '/rest/signprocess/registerclient', null, device)
			.then(function (r) {
				var n = r.notification || {};
				device.sessionid = r.sessionid || device.sessionid;
				if (n.notificationid === 'SMARTPHONE_UNPAIRED') {
					sessionStorage.clear();
					return status('Fehler: ' + messages['pairing.error.repair']);
				}
				if (n.notificationid === 'SESSION_VORHANDEN') {
					status(messages['pairing.message.successpairing'] + ' Warten auf die Anforderung einer Unterschrift …');
				} else if (n.notificationid === 'UNTERSCHRIFT_METADATEN') {
					meta = JSON.parse(n.notification);
					status(meta.infostring || '');
					openPad({ displayname: meta.documenttype }, { id: meta.signatureid });
				} else if (n.notificationid === 'UNTERSCHRIFT_ABBRUCH') {
					pad.hidden = true;
					status('Die Unterschrift wurde abgebrochen.');
				}
				waitApp();
			})
			.catch(function (e) {
				status('Fehler: ' + e.message);
				setTimeout(waitApp, 5000);
			});
	}

	// JSONStoreSignature: Datenblock (Base64) und ":::" mit dessen SHA-256-Prüfsumme, RSA-verschlüsselt (RSAEncryptionUtil)
	function sendSignature(bitmap) {
		var data = { lines: lines, clientplatform: 'Browser ' + (navigator.platform || ''), clienttimestamp: new Date().toISOString() };
		var block = btoa(JSON.stringify(data));
		status('Wird übertragen …');
		// crypto.subtle gibt es nur über HTTPS oder auf localhost; sonst zeigt catch den Fehler
		return Promise.resolve()
			.then(function () { return crypto.subtle.digest('SHA-256', new TextEncoder().encode(block)); })
			.then(function (hash) {
				var rsa = new JSEncrypt();
				rsa.setPublicKey(app.getAttribute('data-key'));
				var checksum = hex(atob(rsa.encrypt(hex(new Uint8Array(hash)))).split('').map(function (c) { return c.charCodeAt(0); }));
				return request('POST', '/rest/store/signature', null, { sessionid: device.sessionid, clienttype: device.clienttype,
					docid: meta.docid, signatureid: meta.signatureid, position: JSON.parse(meta.positionAsJSONString || 'null'),
					signaturedata: data, signatureBitmap: bitmap, signatureDataEncrypted: block + ':::' + checksum,
					pairingToken: device.pairingToken, user: device.userID });
			})
			.then(function () { status('Die Unterschrift wurde übertragen.'); })
			.catch(function (e) { status('Fehler: ' + e.message); });
	}

	// Abbrechen auf dem Smartphone teilt der PC-Seite UNTERSCHRIFT_ABBRUCH mit
	function cancelApp() {
		request('POST', '/rest/signprocess/sendnotify', null, { sessionid: device.sessionid, clienttype: device.clienttype,
			notification: { clienttype: 'pc', notificationid: 'UNTERSCHRIFT_ABBRUCH', notification: 'abbruch', ready: true } })
			.catch(function (e) { status('Fehler: ' + e.message); });
	}

	statusEl = document.getElementById('status');
	root = document.getElementById('insign');
	app = document.getElementById('signapp');
	var vv = document.getElementById('vv');
	var holder = root || vv || app;
	ctx = holder.getAttribute('data-ctx') || '';
	sessionid = holder.getAttribute('data-sessionid');
	if (root) {
		onlyDoc = root.getAttribute('data-docid');
		initPad();
		load();
	} else if (app) {
		messages = JSON.parse(app.getAttribute('data-messages'));
		initPad();
		device = JSON.parse(sessionStorage.getItem('signapp' + app.getAttribute('data-code')));
		if (device) {
			waitApp();
		} else {
			pairApp(app.getAttribute('data-code'));
		}
	} else {
		loadSessions(vv);
	}
})();
