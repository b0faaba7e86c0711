/*
 * Builds the note-related settings page as a column of grouped cards: startup settings, feed
 * filters, note time display with an editable format, exact-count toggles, the feed-list count, AI
 * comments and media download. Each toggle is tied to a preference key, and the constants here are
 * those keys. Controls start unbound, and an observer rebinds them to the remote preference store
 * whenever the service changes. Until a service is available, every control stays disabled and a
 * status line explains why.
 */
package io.github.rallavan.xhsmodule;

import android.graphics.Color;
import android.text.InputFilter;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

final class NoteSettings {
	/**
	 * These are the preference keys under which the note options are stored in the remote store
	 * bound below; FORMAT holds the time format text.
	 */
	static final String FORMAT = "note_time_format";
	static final String ABSOLUTE = "note_absolute_time";
	static final String RELATIVE = "note_relative_time";
	static final String LIKES = "note_exact_likes";
	static final String SAVES = "note_exact_saves";
	static final String COMMENTS = "note_exact_comments";
	static final String FEED_LIKES = "feed_exact_likes";

	static LinearLayout create(RedCatSettings settings) {
		var root = SettingsUi.column(settings);
		StartupPage.addSettings(settings, root);
		var feed = SettingsUi.card(settings, Color.WHITE);
		var video = ChatSettingsPage.toggle(settings, "过滤视频帖子", "home_filter_video");
		var image = ChatSettingsPage.toggle(settings, "过滤图文帖子", "home_filter_image");
		var live = ChatSettingsPage.toggle(settings, "过滤直播", "home_filter_live");
		var ads = ChatSettingsPage.toggle(settings, "去广告", "home_filter_ads");
		feed.addView(ads);
		SettingsUi.divider(feed);
		feed.addView(video);
		SettingsUi.divider(feed);
		feed.addView(image);
		SettingsUi.divider(feed);
		feed.addView(live);
		// This small grey note under the feed filters says that changes take effect after a
		// pull-to-refresh on the feed.
		SettingsUi.append(feed, SettingsUi.text(settings, "在首页发现下拉刷新后应用。",
				12, SettingsUi.MUTED, false), 4);
		SettingsUi.addGroup(root, "首页发现筛选", feed);

		var timeCard = SettingsUi.card(settings, Color.WHITE);
		var absolute = ChatSettingsPage.toggle(settings, "显示详细时间", ABSOLUTE);
		var relative = ChatSettingsPage.toggle(settings, "显示相对时间", RELATIVE);
		timeCard.addView(absolute);
		SettingsUi.divider(timeCard);
		timeCard.addView(relative);
		var input = SettingsUi.field(settings);
		input.setSingleLine(true);
		input.setHint("yyyy-MM-dd HH:mm:ss");
		input.setContentDescription("帖子时间格式");
		// The format text is limited to 80 characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
		SettingsUi.append(timeCard, SettingsUi.text(settings, "时间格式", 13, SettingsUi.MUTED, false), 10);
		SettingsUi.append(timeCard, input, 6);
		var save = SettingsUi.button(settings, "保存格式", false);
		SettingsUi.append(timeCard, save, 8);
		// The time style fields are created inside the time card and handed to settings before the
		// observer binds them to a preference.
		var timeStyle = new TimeStyle.Fields(settings, timeCard);
		settings.bindNoteTimeStyle(timeStyle);
		var status = SettingsUi.text(settings, "", 12, SettingsUi.MUTED, false);
		status.setVisibility(View.GONE);
		SettingsUi.append(timeCard, status, 8);
		SettingsUi.addGroup(root, "帖子详情时间", timeCard);

		var countCard = SettingsUi.card(settings, Color.WHITE);
		var likes = ChatSettingsPage.toggle(settings, "显示详细点赞数", LIKES);
		var saves = ChatSettingsPage.toggle(settings, "显示详细收藏数", SAVES);
		var comments = ChatSettingsPage.toggle(settings, "显示详细评论数", COMMENTS);
		countCard.addView(likes);
		SettingsUi.divider(countCard);
		countCard.addView(saves);
		SettingsUi.divider(countCard);
		countCard.addView(comments);
		SettingsUi.addGroup(root, "帖子详情计数", countCard);
		var feedCount = SettingsUi.card(settings, Color.WHITE);
		var feedLikes = ChatSettingsPage.toggle(settings, "列表显示详细点赞数", FEED_LIKES);
		feedCount.addView(feedLikes);
		SettingsUi.addGroup(root, "首页列表", feedCount);
		var ai = SettingsUi.card(settings, Color.WHITE);
		var aiComment = ChatSettingsPage.toggle(settings, "首页 AI 评论", "ai_comment");
		ai.addView(aiComment);
		SettingsUi.addGroup(root, "AI 评论", ai);
		var media = SettingsUi.card(settings, Color.WHITE);
		var download = ChatSettingsPage.toggle(settings, "无水印下载", "note_media_download");
		media.addView(download);
		SettingsUi.addGroup(root, "媒体下载", media);
		// The map is keyed by the toggle views so that one loop can reset and bind them all.
		// Map.ofEntries gives no iteration order, so the toggles are bound in an unspecified
		// order. The download toggle is kept out of the map and handled separately.
		var toggles = Map.ofEntries(
				Map.entry(absolute, ABSOLUTE),
				Map.entry(relative, RELATIVE),
				Map.entry(likes, LIKES),
				Map.entry(saves, SAVES),
				Map.entry(comments, COMMENTS),
				Map.entry(feedLikes, FEED_LIKES),
				Map.entry(aiComment, "ai_comment"),
				Map.entry(video, "home_filter_video"),
				Map.entry(image, "home_filter_image"),
				Map.entry(live, "home_filter_live"),
				Map.entry(ads, "home_filter_ads"));
		// Runs on each service change. First every control is detached and disabled, so that no
		// listener stays attached to an earlier store; then, when a service is present, each
		// control is bound again.
		ChatSettingsPage.observe(root, service -> {
			timeStyle.bind(null, "", null);
			toggles.keySet().forEach(toggle -> {
				toggle.setOnCheckedChangeListener(null);
				toggle.setEnabled(false);
			});
			download.setOnCheckedChangeListener(null);
			download.setEnabled(false);
			input.setEnabled(false);
			save.setEnabled(false);
			status.setVisibility(View.VISIBLE);
			// With no service, the controls stay disabled and only the waiting message is shown.
			if (service == null) {
				status.setText("等待 LSPosed 连接，连接后可修改设置。");
				return;
			}
			// The status line is hidden only once every bind succeeds. If getting or binding the
			// preferences throws, it shows an error, and controls not yet bound stay disabled from
			// the reset above.
			try {
				var preferences = service.getRemotePreferences("feed_settings");
				toggles.forEach((toggle, key) -> ChatSettingsPage.bind(preferences, toggle, key, status));
				ChatSettingsPage.bind(preferences, download, "note_media_download", status);
				ChatSettingsPage.bindFormat(preferences, FORMAT, input, save, status);
				timeStyle.bind(preferences, FORMAT, status);
				status.setVisibility(View.GONE);
			} catch (RuntimeException ignored) {
				status.setText("当前 LSPosed 服务无法访问笔记设置。");
			}
		});
		return root;
	}

	private NoteSettings() {
	}
}
