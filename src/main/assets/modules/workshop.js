// Runs the workshop page: its fields, the placeholder viewer, the gallery list and the four window
// functions that StudioActivity calls. MobileFiles and GalleryFiles are the activity's bridges.
(function () {
	var field = function (id) { return document.getElementById(id); };
	var name = field("name"), mode = field("mode"), source = field("source"), viewer = field("viewer");
	var DRAFT = "workshop-draft";
	// The gallery entry the fields came from, as {id, version}, or null for a new grammar.
	var opened = null;

	function notice(message) { field("notice").textContent = message; }

	function fill(entry) {
		name.value = entry.name;
		mode.value = entry.mode;
		source.value = entry.source;
	}

	// Parses a bridge answer; an {"error": ...} answer is shown in the notice line and gives null.
	function answer(text) {
		var value = JSON.parse(text);
		if (value && value.error) {
			notice(value.error);
			return null;
		}
		return value;
	}

	// The grammar renderer is not part of this app: the viewer is one solid shape on a plain
	// background, and a published card's image shows it.
	function draw() {
		var context = viewer.getContext("2d");
		context.fillStyle = "#DDE6E6";
		context.fillRect(0, 0, viewer.width, viewer.height);
		context.fillStyle = "#1F7A8C";
		context.beginPath();
		context.arc(viewer.width / 2, viewer.height / 2, viewer.width / 3, 0, 2 * Math.PI);
		context.fill();
	}

	function openEntry(id) {
		var text = GalleryFiles.get(id);
		if (text === "null") {
			notice("This grammar is not in the gallery.");
			return;
		}
		var entry = answer(text);
		if (!entry) return;
		fill(entry);
		opened = {id: entry.id, version: entry.version};
	}

	function refresh() {
		var list = field("gallery"), cards = answer(GalleryFiles.list()) || [];
		list.textContent = "";
		cards.forEach(function (card) {
			var item = document.createElement("li"), image = document.createElement("img");
			image.src = card.image;
			item.appendChild(image);
			item.appendChild(document.createTextNode(" " + card.name));
			item.onclick = function () { openEntry(card.id); };
			list.appendChild(item);
		});
	}

	function fullscreen(on) {
		viewer.classList.toggle("fullscreen", on);
		MobileFiles.setViewerFullscreen(on);
	}

	field("open").onclick = function () { MobileFiles.openGrammar(); };
	field("save").onclick = function () {
		MobileFiles.saveDocument(name.value + ".p3d", source.value, "grammar");
	};
	field("fullscreen").onclick = function () { fullscreen(true); };
	viewer.onclick = function () { if (viewer.classList.contains("fullscreen")) fullscreen(false); };
	field("guide").onclick = function () { MobileFiles.openUpstream("guide"); };
	field("publish").onclick = function () {
		var entry = {id: opened ? opened.id : "user-" + crypto.randomUUID(), name: name.value,
			mode: mode.value, image: viewer.toDataURL("image/webp"),
			version: opened ? opened.version + 1 : 1, source: source.value};
		if (!answer(GalleryFiles.publish(JSON.stringify(entry)))) return;
		opened = {id: entry.id, version: entry.version};
		refresh();
	};

	window.fileNotice = notice;
	// An opened device file is a new, unpublished grammar.
	window.openDeviceGrammar = function (fileName, url) {
		fetch(url).then(function (response) { return response.text(); }).then(function (text) {
			source.value = text;
			name.value = fileName.replace(/\.p3d$/, "");
			opened = null;
		});
	};
	window.mobileForeground = function (visible) {
		if (!visible) localStorage.setItem(DRAFT,
				JSON.stringify({name: name.value, mode: mode.value, source: source.value}));
	};
	// Back leaves the fullscreen viewer first; otherwise the activity handles it.
	window.mobileBack = function () {
		if (!viewer.classList.contains("fullscreen")) return false;
		fullscreen(false);
		return true;
	};

	var draft = JSON.parse(localStorage.getItem(DRAFT) || "null");
	if (draft) fill(draft);
	draw();
	refresh();
	var initial = GalleryFiles.initialId();
	if (initial) openEntry(initial);
})();
