/*
 * Reads the downloadable media of a note object from the host app entirely through reflection. The
 * constructor resolves every class, field and method once; read then turns a note into a Media
 * holding either one video item or one item per image, and complete can replace the image items
 * with a remotely fetched list merged with the local ones. Video URLs come from a JSON media
 * payload deserialized with the host's Gson and from older single-URL objects. Every image,
 * live-photo and video URL passes through addUrl, which normalizes, de-duplicates and caps each
 * list. All members are final, so an instance holds no mutable state after construction.
 */
package io.github.rallavan.xhsmodule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class NoteMediaSources {
	final Class<?> noteType;
	private final Field saveConfig;
	private final Field saveDisabled;
	private final Method isVideo;
	private final Method images;
	private final NoteImageUrls imageUrls;
	private final Method noteId;
	private final Method imageId;
	private final FeedNoteDetails details;
	private final Method liveVideo;
	private final Method liveUrl;
	private final Method liveFileId;
	private final Method liveLegacy;
	private final Method videoV2;
	private final Method videoInfo;
	private final Method videoV1;
	private final Field legacyUrl;
	private final Field mediaJson;
	private final Method deserialize;
	private final Object gson;
	private final Class<?> mediaType;
	private final Method stream;
	private final Method h264;
	private final Method h265;
	private final Method width;
	private final Method url;
	private final Method backups;

	/**
	 * Every lookup runs once here, and any missing class or member throws, so a host build with a
	 * different layout fails at construction rather than on a later read. Some lookups depend on
	 * earlier ones: saveDisabled is searched on the declared type of saveConfig, mediaJson on the
	 * return type of getVideoV2, and h264 and h265 on the return type of stream.
	 */
	NoteMediaSources(HostCompatibility compat, ClassLoader loader)
			throws ReflectiveOperationException {
		noteType = loader.loadClass("com.xingin.entities.NoteItemBean");
		boolean direct = compat.host9572902();
		saveConfig = field(noteType, "mediaSaveConfig");
		saveDisabled = field(saveConfig.getType(), "disableSaveMedia");
		isVideo = direct
				? noteType.getDeclaredMethod("isVideoNote")
				: compat.method(noteType, "isVideoNote");
		var item = loader.loadClass("com.xingin.entities.MultiItemBean");
		images = getter(compat, item, "getImagesList", "getImagesList");
		var image = loader.loadClass("com.xingin.entities.ImageBean");
		imageUrls = new NoteImageUrls(loader);
		noteId = noteType.getMethod("getId");
		imageId = image.getMethod("getId");
		details = new FeedNoteDetails(loader, compat);
		liveVideo = getter(compat, image, "o0", "g0");
		liveUrl = getter(compat, image, "t0", "l0");
		liveFileId = getter(compat, image, "u0", "m0");
		liveLegacy = getter(compat, image, "t1", "k1");
		videoV2 = getter(compat, item, "getVideoV2", "getVideoV2");
		videoInfo = getter(compat, item, "getVideoInfo", "getVideoInfo");
		videoV1 = getter(compat, item, "getVideoV1", "getVideoV1");
		// This url field is found on the video-info return type but is also read from the V1 video
		// object in videoUrls and from the legacy live object in readImages.
		legacyUrl = field(videoInfo.getReturnType(), "url");
		mediaJson = field(videoV2.getReturnType(), "media");
		var gsonType = loader.loadClass("com.google.gson.Gson");
		// One Gson instance, built with its no-argument constructor, is reused for every payload
		// deserialized in addVideoStreams.
		gson = gsonType.getConstructor().newInstance();
		var jsonContext = loader.loadClass("com.google.gson.j");
		deserialize = direct
				? gsonType.getDeclaredMethod("c", jsonContext, Class.class)
				: compat.method(gsonType, "c", jsonContext, Class.class);
		mediaType = loader.loadClass("com.xingin.entities.video.Media");
		stream = getter(compat, mediaType, "d", "e");
		h264 = getter(compat, stream.getReturnType(), "a", "a");
		h265 = getter(compat, stream.getReturnType(), "b", "b");
		var streamType = loader.loadClass("com.xingin.entities.video.VideoStream");
		width = getter(compat, streamType, "getWidth", "getWidth");
		url = getter(compat, streamType, "n", "v");
		backups = getter(compat, streamType, "c", "d");
	}

	/**
	 * Returns null for objects of another type, for notes whose save config disables saving, and
	 * for video notes that yield no URL. An image note always returns a Media; its item list is
	 * empty when the images getter returns something other than a List.
	 */
	Media read(Object note) throws ReflectiveOperationException {
		if (!noteType.isInstance(note))
			return null;
		var save = saveConfig.get(note);
		if (save != null && saveDisabled.getBoolean(save))
			return null;
		if (Boolean.TRUE.equals(isVideo.invoke(note))) {
			var urls = videoUrls(note);
			return urls.isEmpty()
					? null
					: new Media(true, List.of(new Item("", urls, false, List.of())));
		}
		var value = images.invoke(note);
		var source = (value instanceof List<?>) ? (List<?>) value : List.<Object>of();
		return new Media(false, readImages(source));
	}

	String id(Object note) throws ReflectiveOperationException {
		return (String) noteId.invoke(note);
	}

	/**
	 * Only image notes whose id is 24 lowercase hex characters are fetched; any other note, and
	 * any failure during the fetch or parse, returns value unchanged. The remote list wins only if
	 * it is non-empty and at least as long as the local one: with 3 local items and 2 remote ones,
	 * the local Media is kept.
	 */
	Media complete(String id, Media value) {
		if (value.video() || id == null || !id.matches("[a-f0-9]{24}"))
			return value;
		try {
			var remote = readImages(details.fetchImages(id));
			if (remote.isEmpty() || remote.size() < value.items().size())
				return value;
			// Output follows the remote order. Each remote item absorbs the URLs and live flag of
			// the first local item it matches, and local items that match nothing are dropped.
			var merged = new ArrayList<Item>(remote.size());
			for (var item : remote) {
				var existing = value.items().stream().filter(item::matches).findFirst();
				merged.add(existing.map(item::withFallback).orElse(item));
			}
			return new Media(false, List.copyOf(merged));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return value;
		}
	}

	private List<Item> readImages(List<?> source) throws ReflectiveOperationException {
		var result = new ArrayList<Item>();
		for (var image : source) {
			var urls = imageUrls.read(image);
			var motionUrls = new ArrayList<String>();
			// An image counts as a possible live photo only when it is an instance of the class
			// declaring the live-video getter. Other images keep a blank id, so Item.matches falls
			// back to URL overlap for them.
			boolean live = liveVideo.getDeclaringClass().isInstance(image);
			String imageId = "";
			boolean livePhoto = false;
			if (live) {
				var id = this.imageId.invoke(image);
				if (id instanceof String)
					imageId = (String) id;
				var newVideo = liveVideo.invoke(image);
				var videoUrl = liveUrl.invoke(image);
				var sourceId = liveFileId.invoke(image);
				var legacy = liveLegacy.invoke(image);
				// Any one of the four live sources being present marks the item live, even if none
				// of them produces a URL; the file id affects only this flag and never adds a URL.
				livePhoto = newVideo != null || legacy != null || hasText(videoUrl)
						|| hasText(sourceId);
				// Motion URLs are added in this order: streams from the new video payload, then
				// the direct URL, then the legacy object's URL.
				addVideoStreams(motionUrls, newVideo);
				addUrl(motionUrls, videoUrl);
				if (legacy != null)
					addUrl(motionUrls, legacyUrl.get(legacy));
			}
			result.add(new Item(imageId, urls, livePhoto, List.copyOf(motionUrls)));
		}
		return List.copyOf(result);
	}

	private static boolean hasText(Object value) {
		return value instanceof String && !((String) value).isBlank();
	}

	/**
	 * Collects URLs in priority order: streams from the V2 payload first, then the single URL of
	 * the video-info object, then that of the V1 object. Duplicates and anything past the addUrl
	 * cap are dropped.
	 */
	private List<String> videoUrls(Object note) throws ReflectiveOperationException {
		var urls = new ArrayList<String>();
		addVideoStreams(urls, videoV2.invoke(note));
		for (var getter : List.of(videoInfo, videoV1)) {
			var video = getter.invoke(note);
			if (video != null)
				addUrl(urls, legacyUrl.get(video));
		}
		return List.copyOf(urls);
	}

	/**
	 * Because failures are swallowed here, a video whose payload cannot be parsed still returns
	 * the URLs added before the failure plus those from the older getters.
	 */
	private void addVideoStreams(List<String> urls, Object video) {
		try {
			var json = video == null ? null : mediaJson.get(video);
			if (json == null)
				return;
			var media = deserialize.invoke(gson, json, mediaType);
			var streams = media == null ? null : stream.invoke(media);
			if (streams == null)
				return;
			// All h264 URLs are added before any h265 URL, whatever their widths, because each
			// codec list is sorted separately.
			addStreams(urls, h264.invoke(streams));
			addStreams(urls, h265.invoke(streams));
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// An unreadable media payload only means no stream URLs are added.
		}
	}

	/**
	 * Within one codec list, entries of other types are skipped, and each kept stream contributes
	 * its main URL followed by its backups. Streams are ordered widest first: with widths 720 and
	 * 1080, the 1080 stream's URLs come first.
	 */
	private void addStreams(List<String> urls, Object value) throws ReflectiveOperationException {
		if (!(value instanceof List<?>))
			return;
		var streams = new ArrayList<Stream>();
		for (var item : (List<?>) value) {
			if (!url.getDeclaringClass().isInstance(item))
				continue;
			var streamUrls = new ArrayList<String>();
			addUrl(streamUrls, url.invoke(item));
			var backup = backups.invoke(item);
			if (backup instanceof List<?>)
				((List<?>) backup).forEach(backupUrl -> addUrl(streamUrls, backupUrl));
			if (!streamUrls.isEmpty())
				streams.add(new Stream((Integer) width.invoke(item), streamUrls));
		}
		streams.sort((first, second) -> Integer.compare(second.width(), first.width()));
		for (var stream : streams)
			stream.urls().forEach(streamUrl -> addUrl(urls, streamUrl));
	}

	static String normalize(String value) {
		return NoteImageUrls.normalize(value);
	}

	/**
	 * Non-strings and values that normalize to null are ignored, and a URL already in the list is
	 * not added again. Once a list holds 12 entries, further URLs are dropped, so a thirteenth
	 * distinct URL is lost and earlier, higher-priority sources win.
	 */
	private static void addUrl(List<String> urls, Object value) {
		if (!(value instanceof String))
			return;
		var normalized = normalize((String) value);
		if (normalized != null && !urls.contains(normalized) && urls.size() < 12)
			urls.add(normalized);
	}

	// The host9572902 build is read directly by its own member name, other builds through the compatibility lookup.
	private static Method getter(
			HostCompatibility compat,
			Class<?> type,
			String baselineName,
			String directName)
			throws ReflectiveOperationException {
		return compat.host9572902()
				? type.getDeclaredMethod(directName)
				: compat.method(type, baselineName);
	}

	/**
	 * setAccessible lets the later get calls read non-public fields of host classes.
	 */
	private static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
		var value = owner.getDeclaredField(name);
		value.setAccessible(true);
		return value;
	}
	/**
	 * video tells whether items holds a single video entry or one entry per image; read and
	 * complete always pass an unmodifiable list.
	 */
	record Media(boolean video, List<Item> items) {
	}

	record Item(String imageId, List<String> urls, boolean live, List<String> motionUrls) {
		/**
		 * Two items match by id only when both ids are non-blank. Otherwise they match if any URL
		 * of this item appears in the other, so a blank-id item with [a, b] matches one with [b,
		 * c].
		 */
		boolean matches(Item other) {
			return !imageId.isBlank() && !other.imageId.isBlank()
					? imageId.equals(other.imageId)
					: urls.stream().anyMatch(other.urls::contains);
		}

		/**
		 * Keeps this item's id and puts its URLs first, appending only those of the other item's
		 * URLs it lacks. The live flag is set if either side is live.
		 */
		Item withFallback(Item other) {
			return new Item(
					imageId,
					union(urls, other.urls),
					live || other.live,
					union(motionUrls, other.motionUrls));
		}

		private static List<String> union(List<String> first, List<String> second) {
			var result = new ArrayList<>(first);
			second.stream().filter(value -> !result.contains(value)).forEach(result::add);
			return List.copyOf(result);
		}
	}

	/**
	 * Pairs a stream's width with its main and backup URLs, used only for the widest-first sort in
	 * addStreams.
	 */
	record Stream(int width, List<String> urls) {
	}
}
