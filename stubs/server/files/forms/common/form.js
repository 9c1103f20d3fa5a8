// Shared helpers of the practice's form pages: the app calls setContent(json), validate() and
// getContent() on each page; these fill the fields from an object, read them back and check them.
function formParse(json) {
	try { return JSON.parse(json); } catch (e) { return {}; }
}
function formFill(obj) {
	if (!obj) return;
	for (var k in obj) {
		var el = document.getElementById(k);
		if (!el) continue;
		if (el.type == 'checkbox') el.checked = (obj[k] == 'Y');
		else el.value = obj[k] == null ? '' : obj[k];
	}
}
function formRead() {
	var out = {}, els = document.querySelectorAll('input,select,textarea');
	for (var i = 0; i < els.length; i++) {
		var el = els[i];
		if (el.id) out[el.id] = el.type == 'checkbox' ? (el.checked ? 'Y' : 'N') : el.value.trim();
	}
	return out;
}
function formCheck() {
	var els = document.querySelectorAll('[data-required]'), missing = '';
	for (var i = 0; i < els.length; i++) {
		var empty = els[i].value.trim() == '';
		els[i].className = empty ? 'missing' : '';
		if (empty && missing == '') missing = els[i].getAttribute('data-required');
	}
	return missing == '' ? 'true' : 'Please fill in: ' + missing;
}
