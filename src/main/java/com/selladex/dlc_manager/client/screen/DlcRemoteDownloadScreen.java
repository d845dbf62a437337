/*
 * Shows a checklist of remote DLC entries, expands it with their dependencies on a background
 * thread, and downloads the chosen entries from their configured sources. buildPreviewQueue fills
 * previewQueue, and every list method shows and acts on previewQueue once it is non-empty, or on
 * missing before that. startDownload takes a snapshot of the selection, resets the per-entry
 * progress maps and hands the targets to downloadAll on a worker thread, which runs
 * runDownloadBatch at most twice. Each entry goes through downloadEntry, which walks ordered
 * source candidates with retries and then verifies the file. Volatile flags and concurrent maps
 * carry state between the worker threads and the input and drawing methods, which read them to lay
 * out progress bars and switch buttons.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.remote.DlcRemoteMarker;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcRemoteDownloadScreen extends class_437 {
	private static final int LINE_HEIGHT = 10;
	private static final int CHECKBOX_SIZE = 8;
	private static final int CHECKBOX_X = 12;
	/**
	 * Sentinel values kept in selectedKeys: ALL_MARKER alone means every listed entry is selected,
	 * and NONE_MARKER alone means none is. Otherwise the set holds the selectionKey of each chosen
	 * entry.
	 */
	private static final String NONE_MARKER = "__NONE__";
	private static final String ALL_MARKER = "__ALL__";
	/**
	 * Milliseconds an attempt must have run, counted from markDownloadStart, before
	 * shouldShowSwitch offers the source switch button; 20000 is 20 seconds.
	 */
	private static final long SWITCH_DELAY_MS = 20000;
	private static final int SWITCH_BUTTON_SIZE = 8;
	private static final int SWITCH_BUTTON_PAD = 4;

	private final class_437 parent;
	private final List<DlcRemoteEntry> missing;
	/**
	 * Filled once by buildPreviewQueue on its own thread. While it is still empty every list
	 * method falls back to missing, so the rows shown can change when detection ends.
	 */
	private List<DlcRemoteEntry> previewQueue = List.of();
	private List<DlcRemoteEntry> downloadTargets = List.of();
	/**
	 * Clamped to at least 1 in the constructor. A value of 1 selects the sequential path with a
	 * single status line and bar; larger values select the thread pool with per-row progress.
	 */
	private final int maxConcurrentDownloads;
	private final int maxRetry;
	private final int connectTimeoutMs;
	private final int taskTimeoutMs;
	/**
	 * Starts as ALL_MARKER, so every entry is checked before the user touches anything.
	 */
	private final Set<String> selectedKeys = new HashSet<>(Set.of(ALL_MARKER));

	/**
	 * Progress per progressKey in the range 0 to 1. Download threads write it, drawing reads it,
	 * and getTotalProgress sums its values.
	 */
	private final Map<String, Float> progressByKey = new ConcurrentHashMap<>();
	/**
	 * Latest attempt id per progressKey; setEntryProgress drops updates carrying any other id.
	 */
	private final Map<String, Integer> attemptByKey = new ConcurrentHashMap<>();
	private final AtomicInteger attemptCounter = new AtomicInteger();
	/**
	 * Wall-clock start of the current attempt per progressKey. downloadEntry removes it when it
	 * finishes, which hides the switch button.
	 */
	private final Map<String, Long> downloadStartByKey = new ConcurrentHashMap<>();
	/**
	 * Keys whose switch button was clicked. The download's cancel check sees them, and
	 * downloadEntry moves on to the next candidate.
	 */
	private final Set<String> switchRequested = ConcurrentHashMap.newKeySet();
	/**
	 * Set only in sequential mode, so the single switch button knows which entry is running.
	 */
	private volatile DlcRemoteEntry activeDownloadEntry;

	private class_4185 downloadButton;
	private class_4185 skipButton;

	/**
	 * These flags and counters are written by the preview and download threads and read by the
	 * input and drawing methods, hence volatile.
	 */
	private volatile boolean downloading;
	private volatile boolean cancelRequested;
	/**
	 * True from construction, so the detecting line shows and getListTop shifts the list down
	 * until buildPreviewQueue finishes.
	 */
	private volatile boolean detecting = true;
	private volatile String statusText;
	private volatile String errorText;
	private volatile int totalCount;
	private volatile int completedCount;
	private volatile float currentProgress;

	/**
	 * Index of the first visible row; it is clamped against maxScroll whenever the list is drawn
	 * or scrolled.
	 */
	private int scrollIndex;
	private boolean draggingScrollBar;
	/**
	 * Distance from the thumb's top to the point where the drag began, so the thumb keeps the same
	 * spot under the cursor.
	 */
	private int scrollBarDragOffset;

	/**
	 * A null missing becomes an empty list. Each configured limit is raised to at least 1, so a
	 * zero or negative setting cannot give zero threads, zero retries or zero timeouts.
	 */
	public DlcRemoteDownloadScreen(class_437 parent, List<DlcRemoteEntry> missing) {
		super(class_2561.method_43471("dlc_manager.remote.title"));
		this.parent = parent;
		this.missing = missing == null ? List.of() : missing;
		this.maxConcurrentDownloads = Math.max(1, DlcPathConfig.getMaxConcurrentDownloads());
		this.maxRetry = Math.max(1, DlcPathConfig.getMaxRetryCount());
		this.connectTimeoutMs = Math.max(1, DlcPathConfig.getConnectTimeoutMs());
		this.taskTimeoutMs = Math.max(1, DlcPathConfig.getTaskTimeoutMs());
	}

	@Override
	protected void method_25426() {
		// With nothing to fetch, method_1507 is called with parent and no buttons are built.
		if (this.missing.isEmpty()) {
			class_310.method_1551().method_1507(this.parent);
			return;
		}
		int buttonWidth = 120;
		int buttonHeight = 20;
		int y = this.field_22790 - 40;
		// The old download button is kept so that a rebuild during a download can copy its active
		// state and label onto the new one.
		class_4185 previousDownload = this.downloadButton;
		this.downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.remote.download"),
			button -> handleDownloadButton())
			.method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
			.method_46431();
		// The download button stays hidden and inactive until buildPreviewQueue finishes and turns
		// it back on.
		this.downloadButton.field_22763 = false;
		this.downloadButton.field_22764 = false;
		this.skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.remote.skip"),
			button -> class_310.method_1551().method_1507(this.parent))
			.method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
			.method_46431();
		this.method_37063(this.downloadButton);
		this.method_37063(this.skipButton);
		// A resize re-runs init: mid-download the new buttons keep the download's state and nothing is detected anew
		if (this.downloading) {
			this.downloadButton.field_22764 = true;
			this.downloadButton.field_22763 = previousDownload.field_22763;
			this.downloadButton.method_25355(previousDownload.method_25369());
			this.skipButton.field_22763 = false;
			return;
		}

		// Each rebuild outside a download restarts detection on a fresh thread, which replaces
		// previewQueue when it is done.
		this.detecting = true;
		this.statusText = class_2561.method_43471("dlc_manager.remote.preparing").getString();
		new Thread(this::buildPreviewQueue, "dlc-remote-preview").start();
	}

	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
		int centerX = this.field_22789 / 2;
		// y starts at 20 and advances by 18 and 16 to reach 54, the value getListTop returns. Both
		// must change together, or clicks will miss the drawn rows.
		int y = 20;
		guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
		y += 18;
		guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.remote.desc"), centerX, y, 0xC8C8C8);
		y += 16;
		if (this.detecting && !this.downloading) {
			guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.remote.detecting"), centerX, y, 0xE6E6E6);
			y += 12;
		}

		// This is the same list choice every input handler makes, so row indices computed here
		// match the ones used for clicks.
		List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;

		int listTop = y;
		drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected());
		guiGraphics.method_51439(this.field_22793, class_2561.method_43471("dlc_manager.remote.select_all"),
			CHECKBOX_X + CHECKBOX_SIZE + 6, listTop, 0xE6E6E6, false);

		int listStart = listTop + LINE_HEIGHT;
		int listBottom = this.field_22790 - 70;
		int lineHeight = LINE_HEIGHT;
		// Example: with a height of 240 and no detecting line, listStart is 64 and listBottom is
		// 170, giving (170 - 64) / 10 = 10 visible rows. With 25 entries, maxScroll is then 15.
		int maxVisible = Math.max(1, (listBottom - listStart) / lineHeight);
		int totalLines = showList.size();
		int maxScroll = Math.max(0, totalLines - maxVisible);
		// The list can shrink when previewQueue replaces missing, so a stale scrollIndex is pulled
		// back here.
		if (this.scrollIndex > maxScroll) {
			this.scrollIndex = maxScroll;
		}
		for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
			DlcRemoteEntry entry = showList.get(i);
			String name = entry.resolveDisplayName();
			boolean checked = isAllSelected() || this.selectedKeys.contains(selectionKey(entry));
			int rowY = listStart + (i - this.scrollIndex) * lineHeight;
			drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked);
			guiGraphics.method_51439(this.field_22793, DlcTextFormatter.parse(name),
				CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, 0xE6E6E6, false);
			// Per-row progress is only shown when several downloads run in parallel
			if (this.downloading && this.maxConcurrentDownloads > 1) {
				String key = progressKey(entry);
				Float progress = this.progressByKey.get(key);
				if (progress != null) {
					int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100);
					String progressText = percent + "%";
					int textWidth = this.field_22793.method_1727(progressText);
					// The percent column is sized for its widest text, 100%, so the bar stays put
					// while the number changes width.
					int percentBoxWidth = this.field_22793.method_1727("100%");
					int barWidth = 36;
					int barHeight = 6;
					int percentRight = this.field_22789 - 18;
					int percentLeft = percentRight - percentBoxWidth;
					int barRight = percentLeft - 6;
					int barLeft = barRight - barWidth;
					int barY = rowY + 2;
					drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
					// The switch button sits left of the bar with SWITCH_BUTTON_PAD spacing;
					// handleSwitchClick repeats this arithmetic for its hit test.
					if (shouldShowSwitch(key, entry, progress)) {
						int switchRight = barLeft - SWITCH_BUTTON_PAD;
						int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
						int switchTop = barY - 1;
						drawSwitchButton(guiGraphics, switchLeft, switchTop);
					}
					guiGraphics.method_51433(this.field_22793, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false);
				}
			}
		}
		drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll);

		if (this.downloading) {
			y = this.field_22790 - 70;
			// Sequential mode shows the status text and the running entry's bar. Parallel mode
			// shows one bar averaged over all targets instead.
			if (this.maxConcurrentDownloads <= 1) {
				String status = this.statusText == null ? "" : this.statusText;
				guiGraphics.method_27534(this.field_22793, DlcTextFormatter.parse(status), centerX, y, 0xE6E6E6);
				y += 12;
				DlcRemoteEntry activeEntry = this.activeDownloadEntry;
				String activeKey = activeEntry == null ? null : progressKey(activeEntry);
				// This mirrors handleSwitchClick: the button goes left of the 240-wide bar, one
				// pixel above it.
				if (activeKey != null && shouldShowSwitch(activeKey, activeEntry, this.currentProgress)) {
					int barLeft = centerX - 120;
					int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
					int switchTop = y - 1;
					drawSwitchButton(guiGraphics, switchLeft, switchTop);
				}
				drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, this.currentProgress);
				int percent = Math.round(Math.max(0f, Math.min(1f, this.currentProgress)) * 100);
				guiGraphics.method_25300(this.field_22793, percent + "%", centerX, y + 10, 0xC8C8C8);
			} else {
				String status = class_2561.method_43471("dlc_manager.remote.downloading_multi").getString();
				guiGraphics.method_25300(this.field_22793, status, centerX, y, 0xE6E6E6);
				y += 12;
				// Example: four targets at 1, 0.5, 0 and 0 average 0.375, drawn as 38%.
				float totalProgress = getTotalProgress();
				drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress);
				int percent = Math.round(Math.max(0f, Math.min(1f, totalProgress)) * 100);
				guiGraphics.method_25300(this.field_22793, percent + "%", centerX, y + 10, 0xC8C8C8);
			}
		} else if (this.errorText != null && !this.errorText.isBlank()) {
			y = this.field_22790 - 70;
			guiGraphics.method_27534(this.field_22793, DlcTextFormatter.parse(this.errorText), centerX, y, 0xFF6B6B);
		}
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
		List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
		// Adding LINE_HEIGHT skips the select-all row, matching listStart in method_25394.
		int listTop = getListTop() + LINE_HEIGHT;
		int listBottom = this.field_22790 - 70;
		int lineHeight = LINE_HEIGHT;
		int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
		int totalLines = showList.size();
		int maxScroll = Math.max(0, totalLines - maxVisible);
		// A list that fits needs no scrolling, so the event passes to the superclass.
		if (maxScroll <= 0) {
			return super.method_25401(mouseX, mouseY, deltaX, deltaY);
		}
		// Only the sign of deltaY counts. Each event moves exactly one row, up for a positive
		// deltaY, whatever its size.
		int step = deltaY > 0 ? -1 : 1;
		this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
		return true;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Order matters: a press on the scroll bar wins, then a switch button during a download.
		// Checkboxes react only when no download runs, so the selection cannot change under a
		// running batch.
		if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
			return true;
		}
		if (this.downloading && handleSwitchClick(mouseX, mouseY)) {
			return true;
		}
		if (!this.downloading) {
			List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
			int listTop = getListTop();
			int listBottom = this.field_22790 - 70;
			// The first row holds the select-all checkbox. Only a hit inside its CHECKBOX_SIZE
			// square toggles; the label does not.
			if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
				int boxX = CHECKBOX_X;
				int boxY = listTop + 1;
				if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE
					&& mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
					toggleSelectAll();
					return true;
				}
			}
			int listStart = listTop + LINE_HEIGHT;
			if (mouseY >= listStart && mouseY < listBottom) {
				// Example: with listStart 64, a click at y 97 is row 3 and, at scrollIndex 5,
				// entry 8. It toggles only if it also falls within that row's checkbox, y 95 to
				// 103.
				int row = (int) ((mouseY - listStart) / LINE_HEIGHT);
				int index = this.scrollIndex + row;
				if (index >= 0 && index < showList.size()) {
					int boxX = CHECKBOX_X;
					int boxY = listStart + row * LINE_HEIGHT + 1;
					if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE
						&& mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
						toggleSelection(showList.get(index), showList);
						return true;
					}
				}
			}
		}
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		// A drag continues only for the left button and only after beginScrollDrag set
		// draggingScrollBar.
		if (button == 0 && this.draggingScrollBar) {
			updateScrollFromDrag(mouseY);
			return true;
		}
		return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// Releasing the left button ends a drag; other releases go to the superclass.
		if (button == 0 && this.draggingScrollBar) {
			this.draggingScrollBar = false;
			return true;
		}
		return super.method_25406(mouseX, mouseY, button);
	}

	private void drawScrollBar(class_332 guiGraphics, int top, int bottom,
								int totalLines, int maxVisible, int maxScroll) {
		// Nothing is drawn when every row fits.
		if (maxScroll <= 0 || totalLines <= maxVisible) {
			return;
		}
		int barX = this.field_22789 - CHECKBOX_X;
		int barWidth = 4;
		// Thumb height is proportional to the visible share, with a floor of 12. For example, a
		// 106-pixel track with 10 of 25 rows visible gives 106 * 10 / 25 = 42.
		int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
		int trackHeight = (bottom - top);
		int maxTrack = Math.max(1, trackHeight - barHeight);
		// The thumb top moves linearly over maxTrack. With maxTrack 106 - 42 = 64 and maxScroll
		// 15, a scrollIndex of 15 puts it at top + 64, so its bottom meets the track's end.
		int barY = top + (int) ((float) this.scrollIndex / maxScroll * maxTrack);
		guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
		guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
	}

	private boolean beginScrollDrag(double mouseX, double mouseY) {
		List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
		int listTop = getListTop() + LINE_HEIGHT;
		int listBottom = this.field_22790 - 70;
		int lineHeight = LINE_HEIGHT;
		int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
		int totalLines = showList.size();
		int maxScroll = Math.max(0, totalLines - maxVisible);
		if (maxScroll <= 0 || totalLines <= maxVisible) {
			return false;
		}
		// This geometry repeats drawScrollBar, so the hit area matches what is drawn.
		int barX = this.field_22789 - CHECKBOX_X;
		int barWidth = 4;
		int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
		int trackHeight = (listBottom - listTop);
		int maxTrack = Math.max(1, trackHeight - barHeight);
		int barY = listTop + (int) ((float) this.scrollIndex / maxScroll * maxTrack);
		if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
			return false;
		}
		// A press on the thumb starts a drag and remembers where on the thumb it was grabbed.
		if (mouseY >= barY && mouseY <= barY + barHeight) {
			this.draggingScrollBar = true;
			this.scrollBarDragOffset = (int) mouseY - barY;
			return true;
		}
		// Clicking the track jumps so the thumb is centered on the cursor
		int targetBarY = (int) mouseY - barHeight / 2;
		// The target is clamped to the track, so the computed index stays between 0 and maxScroll.
		targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
		int newIndex = Math.round(((float) (targetBarY - listTop) / maxTrack) * maxScroll);
		this.scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
		return true;
	}

	private void updateScrollFromDrag(double mouseY) {
		List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
		int listTop = getListTop() + LINE_HEIGHT;
		int listBottom = this.field_22790 - 70;
		int lineHeight = LINE_HEIGHT;
		int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
		int totalLines = showList.size();
		int maxScroll = Math.max(0, totalLines - maxVisible);
		if (maxScroll <= 0 || totalLines <= maxVisible) {
			return;
		}
		int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
		int trackHeight = (listBottom - listTop);
		int maxTrack = Math.max(1, trackHeight - barHeight);
		// Subtracting the grab offset keeps the same point of the thumb under the cursor.
		int targetBarY = (int) mouseY - this.scrollBarDragOffset;
		targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
		// Example: maxTrack 64 and maxScroll 15. A thumb top 32 pixels down maps to round(0.5 *
		// 15) = 8.
		int newIndex = Math.round(((float) (targetBarY - listTop) / maxTrack) * maxScroll);
		this.scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
	}

	private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
		int bg = 0xFF2B2B2B;
		int fg = 0xFF4CAF50;
		guiGraphics.method_25294(x, y, x + width, y + height, bg);
		// The fill width is truncated after clamping, so progress 0.5 on a 36-pixel bar fills 18
		// pixels.
		int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
		guiGraphics.method_25294(x, y, x + filled, y + height, fg);
	}

	/**
	 * Breadth-first walk from missing that adds each entry's declared dependencies and, through
	 * fetchModrinthRequired, the required dependencies of its Modrinth version. An entry whose
	 * getUniqueKey was already seen is dropped, so shared dependencies appear once and cycles end.
	 * Network calls happen here, which is why method_25426 runs it on its own thread.
	 */
	private void buildPreviewQueue() {
		List<DlcRemoteEntry> queue = new ArrayList<>();
		ArrayDeque<DlcRemoteEntry> work = new ArrayDeque<>(this.missing);
		Set<String> seen = new HashSet<>();
		while (!work.isEmpty()) {
			DlcRemoteEntry entry = work.poll();
			// Null elements from missing or from dependency lists are skipped rather than ending
			// the walk.
			if (entry == null) {
				continue;
			}
			String key = entry.getUniqueKey();
			if (!seen.add(key)) {
				continue;
			}
			queue.add(entry);
			for (DlcRemoteEntry dep : entry.getRemoteDependencies()) {
				work.add(dep);
			}
			work.addAll(fetchModrinthRequired(entry));
		}
		// The list is assigned before detecting is cleared, so a reader that checks detecting
		// first finds the expanded list.
		this.previewQueue = queue;
		this.detecting = false;
		this.statusText = class_2561.method_43471("dlc_manager.remote.ready").getString();
		// The list may have changed length, so scrolling restarts at the top.
		this.scrollIndex = 0;
		// Button changes go through class_310.method_1551().execute instead of being made from
		// this worker thread.
		class_310.method_1551().execute(() -> {
			if (this.downloadButton != null) {
				this.downloadButton.field_22764 = true;
				this.downloadButton.field_22763 = true;
			}
		});
	}

	/**
	 * The same button starts a download and, while one runs, asks for cancellation;
	 * updateDownloadButtonLabel keeps its label in step.
	 */
	private void handleDownloadButton() {
		if (this.downloading) {
			requestCancel();
			return;
		}
		startDownload();
	}

	private void requestCancel() {
		// Repeated clicks are ignored once a cancel is pending.
		if (!this.downloading || this.cancelRequested) {
			return;
		}
		// Only a flag is set here. Download threads notice it at their next checkCanceled or
		// through the cancel check given to DlcDownloadService.download, and both buttons stay
		// inactive until downloadAll turns them back on.
		this.cancelRequested = true;
		this.statusText = class_2561.method_43471("dlc_manager.remote.canceling").getString();
		this.downloadButton.field_22763 = false;
		this.skipButton.field_22763 = false;
	}

	private void updateDownloadButtonLabel(boolean isDownloading) {
		if (this.downloadButton == null) {
			return;
		}
		this.downloadButton.method_25355(class_2561.method_43471(
			isDownloading ? "dlc_manager.remote.cancel" : "dlc_manager.remote.download"));
	}

	private void startDownload() {
		if (this.downloading) {
			return;
		}
		// downloading is raised first, so a second click cannot start another batch and the
		// checkboxes stop reacting.
		this.downloading = true;
		this.cancelRequested = false;
		this.errorText = null;
		updateDownloadButtonLabel(true);
		this.downloadButton.field_22763 = true;
		this.skipButton.field_22763 = false;
		List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
		// Targets are taken from the list as shown at this moment; later selection changes are
		// blocked while downloading.
		List<DlcRemoteEntry> targets = resolveSelectionTargets(showList);
		this.downloadTargets = targets;
		// The part marker is written or cleared before any network work starts.
		updatePartMarker(showList, targets);
		// Progress maps are reset on this thread before the worker starts, so rows draw at 0%
		// right away.
		initProgressMap(targets);
		new Thread(() -> downloadAll(targets), "dlc-remote-download").start();
	}

	private void downloadAll(List<DlcRemoteEntry> targets) {
		// totalCount stays the full target count through the retry batch, so getTotalProgress and
		// the status counter keep their scale.
		this.totalCount = targets.size();
		this.completedCount = 0;
		List<DlcRemoteEntry> failed = runDownloadBatch(targets);
		// A cancel ends the run without a retry, and the label and both buttons are restored via
		// execute.
		if (this.cancelRequested) {
			this.downloading = false;
			this.statusText = class_2561.method_43471("dlc_manager.remote.canceled").getString();
			class_310.method_1551().execute(() -> {
				updateDownloadButtonLabel(false);
				this.downloadButton.field_22763 = true;
				this.skipButton.field_22763 = true;
			});
			return;
		}
		// Failed entries get one more batch before giving up
		if (!failed.isEmpty()) {
			failed = runDownloadBatch(failed);
		}
		if (this.cancelRequested) {
			this.downloading = false;
			this.statusText = class_2561.method_43471("dlc_manager.remote.canceled").getString();
			class_310.method_1551().execute(() -> {
				updateDownloadButtonLabel(false);
				this.downloadButton.field_22763 = true;
				this.skipButton.field_22763 = true;
			});
			return;
		}
		// If entries still fail after the second batch, the list stays open with errorText holding
		// the message of the last failure.
		if (!failed.isEmpty()) {
			this.downloading = false;
			class_310.method_1551().execute(() -> {
				updateDownloadButtonLabel(false);
				this.downloadButton.field_22763 = true;
				this.skipButton.field_22763 = true;
			});
			return;
		}

		// Only on full success is method_1507 called with parent.
		this.errorText = null;
		this.downloading = false;
		class_310.method_1551().execute(() -> {
			updateDownloadButtonLabel(false);
			class_310.method_1551().method_1507(this.parent);
		});
	}

	/**
	 * Builds one new entry per required dependency of the entry's Modrinth version, taking its DLC
	 * root, base dir and type, with setInList(true), setHidden(false) and
	 * setAllowEnableByAll(true). The dependency's own version is fetched to learn its file name,
	 * which becomes the file name hint and, when no identifier is set, the identifier. Any
	 * exception ends the scan and returns the entries built so far, so a network error only
	 * shortens the preview.
	 */
	private List<DlcRemoteEntry> fetchModrinthRequired(DlcRemoteEntry entry) {
		List<DlcRemoteEntry> result = new ArrayList<>();
		String versionId = entry.getModrinthVersionId();
		if (versionId == null || versionId.isBlank()) {
			return result;
		}
		try {
			ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersion(versionId);
			if (version == null) {
				return result;
			}
			for (ModrinthClient.ModrinthDependency dep : version.requiredDependencies) {
				// Dependencies without a version id are skipped, since nothing can be fetched for
				// them.
				if (dep == null || dep.versionId == null || dep.versionId.isBlank()) {
					continue;
				}
				DlcRemoteEntry depEntry = new DlcRemoteEntry(null, entry.getDlcRoot(), entry.getBaseDir(), null);
				depEntry.setModrinthProjectId(dep.projectId == null ? "" : dep.projectId);
				depEntry.setModrinthVersionId(dep.versionId);
				depEntry.setType(entry.getType());
				depEntry.setInList(true);
				depEntry.setHidden(false);
				depEntry.setAllowEnableByAll(true);
				try {
					ModrinthClient.ModrinthVersion depVersion = ModrinthClient.fetchVersion(dep.versionId);
					if (depVersion != null && depVersion.fileName != null && !depVersion.fileName.isBlank()) {
						depEntry.setFileNameHint(depVersion.fileName);
						if (depEntry.getDlcIdentifier() == null || depEntry.getDlcIdentifier().isBlank()) {
							depEntry.setDlcIdentifier(depVersion.fileName);
						}
					}
				} catch (Exception ignored) {
				}
				// When the lookup failed or gave no file name, the project id serves as
				// identifier; with neither, the identifier stays unset.
				if (depEntry.getDlcIdentifier() == null || depEntry.getDlcIdentifier().isBlank()) {
					if (dep.projectId != null && !dep.projectId.isBlank()) {
						depEntry.setDlcIdentifier(dep.projectId);
					}
				}
				result.add(depEntry);
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Downloads one entry by walking the candidates from buildDownloadCandidates in order, trying
	 * each up to maxRetry times. It returns normally on success or when the target already exists,
	 * and throws DownloadCanceledException on a user cancel. Otherwise it throws the last error
	 * once every candidate is used up. Each attempt gets a fresh id from attemptCounter, so late
	 * callbacks from earlier attempts cannot overwrite progress.
	 */
	private void downloadEntry(DlcRemoteEntry entry) throws IOException, InterruptedException {
		if (entry == null) {
			return;
		}
		checkCanceled();
		// Reset so the sequential bar starts at zero for each entry.
		this.currentProgress = 0f;
		String progressKey = progressKey(entry);
		if (this.maxConcurrentDownloads <= 1) {
			this.activeDownloadEntry = entry;
		}
		try {
			List<DownloadCandidate> candidates = buildDownloadCandidates(entry);
			IOException lastError = null;
			int attemptId = 0;
			boolean canceled = false;
			for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
				DownloadCandidate candidate = candidates.get(candidateIndex);
				for (int attempt = 1; attempt <= this.maxRetry; attempt++) {
					try {
						checkCanceled();
						attemptId = this.attemptCounter.incrementAndGet();
						this.attemptByKey.put(progressKey, attemptId);
						markDownloadStart(progressKey);
						// The URL is opened first only to read a file name plus the Content-MD5
						// and length headers. The connection is closed at once, and the bytes are
						// fetched by DlcDownloadService.download.
						DownloadInfo downloadInfo = openDownload(candidate.url, 0);
						String headerName = DlcDownloadUtil.sanitizeFileName(downloadInfo.fileName);
						closeQuietly(downloadInfo.connection);
						String fileName = candidate.fileNameOverride;
						// File name precedence: the candidate's name is kept unchanged only when
						// the entry marks its file name explicit. Otherwise a direct URL prefers
						// the header name, any name isLikelyFileName rejects is replaced by the
						// header name, and failing that by a name suggested from the URL.
						boolean fileNameExplicit = entry.isFileNameExplicit() && fileName != null && !fileName.isBlank();
						if (fileName == null || fileName.isBlank()) {
							fileName = entry.getFileNameHint();
						}
						if (!fileNameExplicit) {
							if (candidate.direct && headerName != null) {
								fileName = headerName;
							}
							if (!DlcDownloadUtil.isLikelyFileName(fileName) && headerName != null) {
								fileName = headerName;
							}
							if (!DlcDownloadUtil.isLikelyFileName(fileName)) {
								fileName = DlcDownloadService.suggestFileName(candidate.url);
							}
						}
						fileName = finalizeFileName(fileName, entry, candidate.url);
						Path target = entry.resolveTargetPath(fileName);
						if (target == null) {
							throw new IOException("invalid target path");
						}
						Files.createDirectories(target.getParent());
						// An existing file at the target counts as already downloaded and is
						// reported at 100% without fetching.
						if (Files.exists(target)) {
							setEntryProgress(progressKey, attemptId, 1f);
							return;
						}
						// attemptId is reassigned, so the lambda needs this final copy. The
						// callback ignores a total of zero or less, leaving progress unchanged
						// when the size is unknown.
						int currentAttemptId = attemptId;
						// The cancel check also fires when the user asks to switch to another source
						Path downloaded = DlcDownloadService.download(candidate.url, target.getParent(), fileName,
							(done, total) -> {
								if (total > 0) {
									setEntryProgress(progressKey, currentAttemptId, Math.min(1f, (float) done / total));
								}
							}, () -> this.cancelRequested || isSwitchRequested(progressKey));
						// If the service wrote the file under a different path, it is moved onto
						// the target, replacing anything there.
						Path resolved = downloaded.equals(target) ? downloaded
							: Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
						// Verification runs after the move, so a mismatch deletes the file at the
						// final path and the attempt fails as an IOException.
						verifyDownloadedFile(resolved, candidate, downloadInfo);
						setEntryProgress(progressKey, currentAttemptId, 1f);
						// The chosen name is recorded on the entry and passed to DlcRemoteManager
						// only after a verified download.
						entry.setFileNameHint(fileName);
						DlcRemoteManager.updateFileNameKey(entry, fileName);
						DlcRemoteManager.writeInfoFile(entry.getDlcRoot(), entry, fileName);
						return;
					} catch (DlcDownloadService.DownloadCanceledException ex) {
						// The service's cancel check fires for both a user cancel and a switch
						// request; without a switch flag it was a real cancel.
						if (!isSwitchRequested(progressKey)) {
							canceled = true;
							throw new DownloadCanceledException("canceled");
						}
						// A switch clears its flag and leaves this candidate for the next one. On
						// the last candidate the loop simply runs its next attempt on the same
						// candidate.
						lastError = new DownloadSwitchException("switch");
						clearSwitchRequest(progressKey);
						if (candidateIndex < candidates.size() - 1) {
							if (!canceled) {
								setEntryProgress(progressKey, attemptId, 0f);
							}
							break;
						}
					} catch (DownloadCanceledException ex) {
						canceled = true;
						throw ex;
					} catch (IOException ex) {
						if (isSwitchException(ex)) {
							lastError = ex;
							clearSwitchRequest(progressKey);
							if (candidateIndex < candidates.size() - 1) {
								if (!canceled) {
									setEntryProgress(progressKey, attemptId, 0f);
								}
								break;
							}
						} else {
							// A cancel wrapped as the cause of another IOException is rethrown
							// unwrapped, so callers still see it as a cancel.
							if (ex.getCause() instanceof DownloadCanceledException) {
								canceled = true;
								throw (DownloadCanceledException) ex.getCause();
							}
							lastError = ex;
							// A SegmentDownloadException skips the remaining retries for this
							// candidate and moves on to the next one.
							if (ex instanceof DlcDownloadService.SegmentDownloadException) {
								if (!canceled) {
									setEntryProgress(progressKey, attemptId, 0f);
								}
								break;
							}
							// After the last retry the row drops back to 0%, so a failed source
							// leaves no partial bar.
							if (attempt >= this.maxRetry && !canceled) {
								setEntryProgress(progressKey, attemptId, 0f);
							}
						}
					}
				}
			}
			// Reaching here means no candidate succeeded, and a pending cancel takes precedence
			// over the recorded error.
			if (this.cancelRequested || canceled) {
				throw new DownloadCanceledException("canceled");
			}
			if (attemptId > 0) {
				setEntryProgress(progressKey, attemptId, 0f);
			}
			if (lastError != null) {
				throw lastError;
			}
			// With no candidates nothing was attempted and lastError is still null, so this
			// message becomes the error.
			throw new IOException("missing download url");
		} finally {
			// Cleanup runs on every exit: the start time and switch flag are removed so the switch
			// button disappears. activeDownloadEntry is cleared only if it still refers to this
			// entry.
			this.downloadStartByKey.remove(progressKey);
			this.switchRequested.remove(progressKey);
			if (this.activeDownloadEntry == entry) {
				this.activeDownloadEntry = null;
			}
		}
	}

	/**
	 * Marks an attempt abandoned at the user's request; isSwitchException recognises it directly
	 * or as a cause.
	 */
	private static final class DownloadSwitchException extends IOException {
		private DownloadSwitchException(String message) {
			super(message);
		}
	}

	/**
	 * Called before each attempt, so a cancel stops work before a new connection is opened.
	 */
	private void checkCanceled() throws DownloadCanceledException {
		if (this.cancelRequested) {
			throw new DownloadCanceledException("canceled");
		}
	}

	private void markDownloadStart(String key) {
		if (key == null) {
			return;
		}
		this.downloadStartByKey.put(key, System.currentTimeMillis());
	}

	private boolean isSwitchRequested(String key) {
		return key != null && this.switchRequested.contains(key);
	}

	private void clearSwitchRequest(String key) {
		if (key != null) {
			this.switchRequested.remove(key);
		}
	}

	private boolean isSwitchException(IOException ex) {
		if (ex instanceof DownloadSwitchException) {
			return true;
		}
		return ex.getCause() instanceof DownloadSwitchException;
	}

	/**
	 * Counts CurseForge as one source if either of its ids is set, Modrinth likewise, and each
	 * direct URL separately. For example, a Modrinth version id plus one direct URL counts 2 and
	 * allows a switch.
	 */
	private boolean hasMultipleSources(DlcRemoteEntry entry) {
		if (entry == null) {
			return false;
		}
		int count = 0;
		if ((entry.getCurseforgeProjectId() != null && !entry.getCurseforgeProjectId().isBlank())
			|| (entry.getCurseforgeFileId() != null && !entry.getCurseforgeFileId().isBlank())) {
			count++;
		}
		if ((entry.getModrinthProjectId() != null && !entry.getModrinthProjectId().isBlank())
			|| (entry.getModrinthVersionId() != null && !entry.getModrinthVersionId().isBlank())) {
			count++;
		}
		int directCount = entry.getDirectUrls().size();
		if (directCount > 0) {
			count += directCount;
		}
		return count > 1;
	}

	// The switch button appears once a download has run for a while and another source exists
	private boolean shouldShowSwitch(String key, DlcRemoteEntry entry, float progress) {
		if (!this.downloading || key == null || entry == null) {
			return false;
		}
		if (progress >= 1f) {
			return false;
		}
		Long start = this.downloadStartByKey.get(key);
		if (start == null) {
			return false;
		}
		// No switch is offered until SWITCH_DELAY_MS has passed since the attempt began; each new
		// attempt restarts this clock through markDownloadStart.
		if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
			return false;
		}
		return hasMultipleSources(entry);
	}

	private void drawSwitchButton(class_332 guiGraphics, int x, int y) {
		int right = x + SWITCH_BUTTON_SIZE;
		int bottom = y + SWITCH_BUTTON_SIZE;
		guiGraphics.method_25294(x, y, right, bottom, 0xFF4B4B4B);
		guiGraphics.method_51433(this.field_22793, ">", x + 2, y + 1, 0xE6E6E6, false);
	}

	/**
	 * Hit tests the same rectangles method_25394 draws: the single button beside the main bar in
	 * sequential mode, otherwise the per-row buttons of visible rows. A hit only adds the key to
	 * switchRequested; the running download reacts through its cancel check.
	 */
	private boolean handleSwitchClick(double mouseX, double mouseY) {
		if (!this.downloading) {
			return false;
		}
		if (this.maxConcurrentDownloads <= 1) {
			DlcRemoteEntry activeEntry = this.activeDownloadEntry;
			String key = activeEntry == null ? null : progressKey(activeEntry);
			if (key != null && shouldShowSwitch(key, activeEntry, this.currentProgress)) {
				int centerX = this.field_22789 / 2;
				int barLeft = centerX - 120;
				int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
				// This equals the draw code's y, the height minus 70 plus 12 for the status line,
				// minus 1.
				int switchTop = this.field_22790 - 70 + 12 - 1;
				if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
					&& mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
					this.switchRequested.add(key);
					return true;
				}
			}
			return false;
		}
		List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
		int listTop = getListTop() + LINE_HEIGHT;
		int listBottom = this.field_22790 - 70;
		int lineHeight = LINE_HEIGHT;
		int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
		int totalLines = showList.size();
		for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
			DlcRemoteEntry entry = showList.get(i);
			String key = progressKey(entry);
			Float progress = this.progressByKey.get(key);
			if (progress == null || !shouldShowSwitch(key, entry, progress)) {
				continue;
			}
			int row = i - this.scrollIndex;
			int rowY = listTop + row * lineHeight;
			int barWidth = 36;
			int barHeight = 6;
			int percentBoxWidth = this.field_22793.method_1727("100%");
			int percentRight = this.field_22789 - 18;
			int percentLeft = percentRight - percentBoxWidth;
			int barRight = percentLeft - 6;
			int barLeft = barRight - barWidth;
			int barY = rowY + 2;
			int switchRight = barLeft - SWITCH_BUTTON_PAD;
			int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
			int switchTop = barY - 1;
			if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
				&& mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
				this.switchRequested.add(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Local cancel signal, declared as an IOException so it passes through the download methods'
	 * throws clauses. runDownloadBatch and downloadEntryWithResult treat it as a cancel rather
	 * than a failure.
	 */
	private static final class DownloadCanceledException extends IOException {
		private DownloadCanceledException(String message) {
			super(message);
		}
	}

	/**
	 * Opens a connection that follows redirects, with the configured timeouts and a fixed
	 * User-Agent, and collects the file name, response code, total size and Content-MD5 without
	 * reading the body. The name comes from the headers, or else from the final URL after
	 * redirects.
	 */
	private DownloadInfo openDownload(String url, long offset) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(this.connectTimeoutMs);
		connection.setReadTimeout(this.taskTimeoutMs);
		connection.setRequestProperty("User-Agent", "DLC-Manager");
		if (offset > 0) {
			connection.setRequestProperty("Range", "bytes=" + offset + "-");
		}
		connection.connect();
		String fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection);
		if (fileName == null || fileName.isBlank()) {
			fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString());
		}
		int responseCode = connection.getResponseCode();
		long contentLength = connection.getContentLengthLong();
		// With an offset the server reports only the remaining bytes, so the offset is added back;
		// offset 1000 and a length of 4000 give 5000. An unknown or zero length yields -1.
		long totalBytes = contentLength > 0 ? contentLength + Math.max(0, offset) : -1;
		String contentMd5 = connection.getHeaderField("Content-MD5");
		return new DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5);
	}

	/**
	 * Falls back from the given name to the entry's file name hint, then its identifier, then the
	 * literal dlc-download. An extension from guessExtension is appended when the name has no dot,
	 * so pack for a RESOURCE_PACK becomes pack.zip.
	 */
	private String finalizeFileName(String fileName, DlcRemoteEntry entry, String url) {
		String name = fileName;
		if (name == null || name.isBlank()) {
			String fallback = entry.getFileNameHint();
			if (fallback == null || fallback.isBlank()) {
				fallback = entry.getDlcIdentifier();
			}
			if (fallback == null || fallback.isBlank()) {
				fallback = "dlc-download";
			}
			name = fallback;
		}
		if (!name.contains(".")) {
			String extension = guessExtension(entry);
			if (extension != null) {
				name = name + extension;
			}
		}
		return name;
	}

	private String guessExtension(DlcRemoteEntry entry) {
		if (entry == null || entry.getType() == null) {
			return null;
		}
		return switch (entry.getType()) {
			case MOD -> ".jar";
			case RESOURCE_PACK, DATA_PACK, TACZ_PACK, UNKNOWN -> ".zip";
		};
	}

	/**
	 * Turns the entry's sources into an ordered list of URLs to try. Modrinth and CurseForge
	 * metadata are looked up only when a version or file id is present, matched against the
	 * running game version and loader, and a lookup that throws aborts the entry. Direct URLs come
	 * from getDirectUrls, or from getDirectUrl when that list holds no usable value.
	 */
	private List<DownloadCandidate> buildDownloadCandidates(DlcRemoteEntry entry) throws IOException, InterruptedException {
		List<DownloadCandidate> candidates = new ArrayList<>();
		if (entry == null) {
			return candidates;
		}
		ModrinthClient.ModrinthVersion version = null;
		String versionId = entry.getModrinthVersionId();
		if (versionId != null && !versionId.isBlank()) {
			version = ModrinthClient.fetchVersionByIdOrVersion(entry.getModrinthProjectId(), versionId,
				CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
		}
		CurseForgeClient.CurseForgeFile curseFile = null;
		String curseFileId = entry.getCurseforgeFileId();
		if (curseFileId != null && !curseFileId.isBlank()) {
			curseFile = CurseForgeClient.fetchFileByIdOrVersion(entry.getCurseforgeProjectId(), curseFileId,
				CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
		}

		List<String> directUrls = new ArrayList<>();
		for (String url : entry.getDirectUrls()) {
			if (url != null && !url.isBlank()) {
				directUrls.add(url);
			}
		}
		if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
			directUrls.add(entry.getDirectUrl());
		}

		String curseHashType = null;
		String curseHashValue = null;
		long curseSize = -1;
		// SHA-1 is preferred over MD5 for CurseForge and over SHA-512 for Modrinth; only one hash
		// is checked per candidate.
		if (curseFile != null) {
			if (curseFile.sha1 != null && !curseFile.sha1.isBlank()) {
				curseHashType = "sha1";
				curseHashValue = curseFile.sha1;
			} else if (curseFile.md5 != null && !curseFile.md5.isBlank()) {
				curseHashType = "md5";
				curseHashValue = curseFile.md5;
			}
			curseSize = curseFile.size;
		}

		String modrinthHashType = null;
		String modrinthHashValue = null;
		long modrinthSize = -1;
		if (version != null) {
			if (version.sha1 != null && !version.sha1.isBlank()) {
				modrinthHashType = "sha1";
				modrinthHashValue = version.sha1;
			} else if (version.sha512 != null && !version.sha512.isBlank()) {
				modrinthHashType = "sha512";
				modrinthHashValue = version.sha512;
			}
			modrinthSize = version.size;
		}

		// The entry's priority list fixes the order. A directurl item adds every direct URL, and
		// names other than directurl, curseforge and modrinth add nothing.
		List<String> order = entry.getDownloadPriorityList();
		for (String source : order) {
			if ("directurl".equals(source)) {
				for (String url : directUrls) {
					// Direct candidates carry no name, hash or size, so they are checked only
					// against Content-MD5 or the response length.
					candidates.add(new DownloadCandidate(url, true, null, null, null, -1));
				}
				continue;
			}
			if ("curseforge".equals(source)) {
				if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
					candidates.add(new DownloadCandidate(curseFile.url, false, curseFile.fileName,
						curseHashType, curseHashValue, curseSize));
				}
				continue;
			}
			if ("modrinth".equals(source) && version != null && version.url != null && !version.url.isBlank()) {
				candidates.add(new DownloadCandidate(version.url, false, version.fileName,
					modrinthHashType, modrinthHashValue, modrinthSize));
			}
		}

		return candidates;
	}

	/**
	 * One URL to try, with what is known about its file. direct marks URLs taken from the entry
	 * itself, whose server-sent name is preferred, and expectedSize is -1 when unknown.
	 */
	private static final class DownloadCandidate {
		private final String url;
		private final boolean direct;
		private final String fileNameOverride;
		private final String hashType;
		private final String hashValue;
		private final long expectedSize;

		private DownloadCandidate(String url, boolean direct, String fileNameOverride, String hashType, String hashValue, long expectedSize) {
			this.url = url;
			this.direct = direct;
			this.fileNameOverride = fileNameOverride;
			this.hashType = hashType;
			this.hashValue = hashValue;
			this.expectedSize = expectedSize;
		}
	}

	private void closeQuietly(HttpURLConnection connection) {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Clears all per-download state from any earlier run and seeds every target at 0, so rows show
	 * 0% from the start.
	 */
	private void initProgressMap(List<DlcRemoteEntry> pending) {
		this.progressByKey.clear();
		this.attemptByKey.clear();
		this.downloadStartByKey.clear();
		this.switchRequested.clear();
		this.activeDownloadEntry = null;
		if (pending == null) {
			return;
		}
		for (DlcRemoteEntry entry : pending) {
			this.progressByKey.put(progressKey(entry), 0f);
		}
	}

	// Progress from a superseded attempt is ignored
	private void setEntryProgress(String key, int attemptId, float progress) {
		if (key == null) {
			return;
		}
		Integer active = this.attemptByKey.get(key);
		// Example: attempt 7 replaced attempt 6 for a key, so a late callback from 6 reporting 0.8
		// finds 7 stored and is dropped. With no id stored, the update is accepted.
		if (active != null && active != attemptId) {
			return;
		}
		this.progressByKey.put(key, progress);
		// Only sequential mode mirrors progress into currentProgress, which drives the single main
		// bar.
		if (this.maxConcurrentDownloads <= 1) {
			this.currentProgress = progress;
		}
	}

	/**
	 * Sums every stored value and divides by totalCount rather than by the map size; before any
	 * run totalCount is 0 and the result is 0.
	 */
	private float getTotalProgress() {
		if (this.totalCount <= 0) {
			return 0f;
		}
		float sum = 0f;
		for (Float value : this.progressByKey.values()) {
			if (value != null) {
				sum += value;
			}
		}
		return sum / Math.max(1, this.totalCount);
	}

	// Identity hash keeps entries with the same unique key apart
	private String progressKey(DlcRemoteEntry entry) {
		if (entry == null) {
			return "";
		}
		String key = entry.getUniqueKey();
		// Example: a unique key foo on an object with identity hash 1234 gives foo#1234, while a
		// blank key gives #1234 alone.
		String suffix = "#" + System.identityHashCode(entry);
		if (key == null || key.isBlank()) {
			return suffix;
		}
		return key + suffix;
	}

	/**
	 * Maps the selection to entries. NONE_MARKER yields nothing and ALL_MARKER the whole list;
	 * otherwise it yields the entries whose selectionKey is in selectedKeys, in list order.
	 */
	private List<DlcRemoteEntry> resolveSelectionTargets(List<DlcRemoteEntry> showList) {
		if (showList == null || showList.isEmpty()) {
			return List.of();
		}
		if (isNoneSelected()) {
			return List.of();
		}
		if (isAllSelected()) {
			return new ArrayList<>(showList);
		}
		List<DlcRemoteEntry> targets = new ArrayList<>();
		for (DlcRemoteEntry entry : showList) {
			if (this.selectedKeys.contains(selectionKey(entry))) {
				targets.add(entry);
			}
		}
		// If no stored key matches the shown list, the selection resets to all and everything is
		// downloaded.
		if (targets.isEmpty()) {
			this.selectedKeys.clear();
			this.selectedKeys.add(ALL_MARKER);
			return new ArrayList<>(showList);
		}
		return targets;
	}

	/**
	 * Records on the first configured DLC root whether only part of the list was chosen: a partial
	 * selection writes the part marker and a full one clears it. With no roots nothing happens.
	 */
	private void updatePartMarker(List<DlcRemoteEntry> showList, List<DlcRemoteEntry> targets) {
		if (showList == null || targets == null) {
			return;
		}
		boolean partial = !isAllSelected();
		Path dlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
		if (dlcRoot == null) {
			return;
		}
		if (partial) {
			DlcRemoteMarker.writePartMarker(dlcRoot);
		} else {
			DlcRemoteMarker.clearPartMarker(dlcRoot);
		}
	}

	/**
	 * Flips one entry while keeping the marker forms canonical. From all-selected, the set becomes
	 * every other key. Otherwise the key is flipped; reaching as many keys as rows collapses to
	 * ALL_MARKER, and reaching none gives NONE_MARKER. With rows A, B, C, unchecking B from all
	 * gives {A, C}, and checking B again gives three keys, which becomes ALL_MARKER.
	 */
	private void toggleSelection(DlcRemoteEntry entry, List<DlcRemoteEntry> showList) {
		String key = selectionKey(entry);
		// Entries without any key cannot be toggled one by one.
		if (key.isBlank()) {
			return;
		}
		if (isAllSelected() && showList != null && !showList.isEmpty()) {
			this.selectedKeys.clear();
			for (DlcRemoteEntry item : showList) {
				String itemKey = selectionKey(item);
				if (itemKey.isBlank() || itemKey.equals(key)) {
					continue;
				}
				this.selectedKeys.add(itemKey);
			}
			if (this.selectedKeys.isEmpty()) {
				this.selectedKeys.add(NONE_MARKER);
			}
			return;
		}
		if (isNoneSelected()) {
			this.selectedKeys.clear();
		}
		if (this.selectedKeys.contains(key)) {
			this.selectedKeys.remove(key);
		} else {
			this.selectedKeys.add(key);
		}
		if (showList != null && !showList.isEmpty() && this.selectedKeys.size() == showList.size()) {
			this.selectedKeys.clear();
			this.selectedKeys.add(ALL_MARKER);
			return;
		}
		if (this.selectedKeys.isEmpty()) {
			this.selectedKeys.add(NONE_MARKER);
		}
	}

	/**
	 * Prefers the config path, then the DLC identifier, then the unique key, and returns an empty
	 * string when none exists.
	 */
	private String selectionKey(DlcRemoteEntry entry) {
		if (entry == null) {
			return "";
		}
		Path config = entry.getConfigPath();
		if (config != null) {
			return config.toString();
		}
		String identifier = entry.getDlcIdentifier();
		if (identifier != null && !identifier.isBlank()) {
			return identifier;
		}
		String unique = entry.getUniqueKey();
		return unique == null ? "" : unique;
	}

	/**
	 * Draws a square with a one-pixel outline and, when checked, a fill inset by two pixels; at
	 * size 8 the fill is 4 by 4.
	 */
	private void drawCheckbox(class_332 guiGraphics, int x, int y, int size, boolean checked) {
		int bg = 0xFF2B2B2B;
		int outline = 0xFF6B6B6B;
		int fill = 0xFF4CAF50;
		guiGraphics.method_25294(x, y, x + size, y + size, outline);
		guiGraphics.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, bg);
		if (checked) {
			guiGraphics.method_25294(x + 2, y + 2, x + size - 2, y + size - 2, fill);
		}
	}

	/**
	 * This must match the y that method_25394 reaches before the list: 20 + 18 + 16 = 54, plus 12
	 * while the detecting line shows.
	 */
	private int getListTop() {
		int y = 54;
		if (this.detecting && !this.downloading) {
			y += 12;
		}
		return y;
	}

	/**
	 * Flips between the two markers and drops any per-entry choices.
	 */
	private void toggleSelectAll() {
		if (isAllSelected()) {
			this.selectedKeys.clear();
			this.selectedKeys.add(NONE_MARKER);
			return;
		}
		this.selectedKeys.clear();
		this.selectedKeys.add(ALL_MARKER);
	}

	private boolean isAllSelected() {
		return this.selectedKeys.contains(ALL_MARKER);
	}

	private boolean isNoneSelected() {
		return this.selectedKeys.contains(NONE_MARKER);
	}

	/**
	 * Runs one pass over pending and returns the entries that failed. A cancel stops the pass and
	 * sets cancelRequested, and it is not counted as a failure.
	 */
	private List<DlcRemoteEntry> runDownloadBatch(List<DlcRemoteEntry> pending) {
		List<DlcRemoteEntry> failed = new ArrayList<>();
		if (pending == null || pending.isEmpty()) {
			return failed;
		}
		if (this.cancelRequested) {
			return failed;
		}
		// Sequential mode downloads on this thread in list order and sets statusText before each
		// entry. The shown count is completedCount + 1, so a second batch continues the numbering.
		if (this.maxConcurrentDownloads <= 1) {
			for (DlcRemoteEntry entry : pending) {
				if (this.cancelRequested) {
					break;
				}
				this.statusText = class_2561.method_43469("dlc_manager.remote.downloading",
					entry.resolveDisplayName(), this.completedCount + 1, this.totalCount).getString();
				try {
					downloadEntry(entry);
					this.completedCount++;
				} catch (Exception e) {
					if (e instanceof DownloadCanceledException) {
						this.cancelRequested = true;
						break;
					}
					failed.add(entry);
					this.errorText = class_2561.method_43469("dlc_manager.remote.error",
						e.getMessage()).getString();
				}
			}
			return failed;
		}

		// Parallel mode submits every entry to a fixed pool and takes results in completion order,
		// so only this thread writes completedCount.
		ExecutorService executor = Executors.newFixedThreadPool(this.maxConcurrentDownloads);
		ExecutorCompletionService<DownloadResult> completion = new ExecutorCompletionService<>(executor);
		
		for (DlcRemoteEntry entry : pending) {
			completion.submit(() -> downloadEntryWithResult(entry));
		}
		
		for (int i = 0; i < pending.size(); i++) {
			try {
				Future<DownloadResult> future = completion.take();
				// downloadEntryWithResult turns each outcome into a DownloadResult, so future.get
				// returns a value for ordinary successes, failures and cancels.
				DownloadResult result = future.get();
				if (result.canceled) {
					this.cancelRequested = true;
				} else if (result.success) {
					this.completedCount++;
				} else {
					failed.add(result.entry);
					if (result.error != null) {
						this.errorText = class_2561.method_43469("dlc_manager.remote.error",
							result.error.getMessage()).getString();
					}
				}
			} catch (Exception e) {
				if (e instanceof DownloadCanceledException) {
					this.cancelRequested = true;
				} else {
					this.errorText = class_2561.method_43469("dlc_manager.remote.error",
						e.getMessage()).getString();
					failed.add(pending.get(i));
				}
			}
			if (this.cancelRequested) {
				break;
			}
		}
		
		// shutdownNow interrupts downloads still running after a cancel; after a full pass every
		// task has already finished.
		executor.shutdownNow();
		return failed;
	}

	/**
	 * Turns the outcome of downloadEntry into a value, so no checked exception reaches the pool.
	 * Cancels and errors are told apart by the flags.
	 */
	private DownloadResult downloadEntryWithResult(DlcRemoteEntry entry) {
		try {
			downloadEntry(entry);
			return new DownloadResult(entry, true, false, null);
		} catch (DownloadCanceledException e) {
			return new DownloadResult(entry, false, true, null);
		} catch (Exception e) {
			return new DownloadResult(entry, false, false, e);
		}
	}

	private static final class DownloadResult {
		private final DlcRemoteEntry entry;
		private final boolean success;
		private final boolean canceled;
		private final Exception error;

		private DownloadResult(DlcRemoteEntry entry, boolean success, boolean canceled, Exception error) {
			this.entry = entry;
			this.success = success;
			this.canceled = canceled;
			this.error = error;
		}
	}

	/**
	 * Header data from openDownload. totalBytes is -1 when unknown, and the connection is already
	 * closed by the time downloadEntry uses the other fields.
	 */
	private static final class DownloadInfo {
		private final HttpURLConnection connection;
		private final String fileName;
		private final int responseCode;
		private final long totalBytes;
		private final String contentMd5;

		private DownloadInfo(HttpURLConnection connection, String fileName, int responseCode, long totalBytes, String contentMd5) {
			this.connection = connection;
			this.fileName = fileName;
			this.responseCode = responseCode;
			this.totalBytes = totalBytes;
			this.contentMd5 = contentMd5;
		}
	}

	/**
	 * Checks the downloaded file in this order: the candidate's hash, else the Content-MD5 header,
	 * else an expected size from the candidate or the response length. The first check that
	 * applies decides. Any mismatch deletes the file and throws IOException, and when none applies
	 * the file is accepted.
	 */
	private void verifyDownloadedFile(Path tempFile, DownloadCandidate candidate, DownloadInfo info) throws IOException {
		// A cancel leaves no unverified file at the final path, where it would count as complete
		if (this.cancelRequested) {
			Files.deleteIfExists(tempFile);
		}
		checkCanceled();
		String hashType = candidate == null ? null : candidate.hashType;
		String hashValue = candidate == null ? null : candidate.hashValue;
		if (hashType != null && hashValue != null && !hashValue.isBlank()) {
			String algorithm = mapHashAlgorithm(hashType);
			String actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm);
			// normalizeHash is applied to the expected value before a case-insensitive compare
			// with the computed hex digest.
			if (actual != null && actual.equalsIgnoreCase(DlcDownloadUtil.normalizeHash(hashValue))) {
				return;
			}
			Files.deleteIfExists(tempFile);
			throw new IOException("hash mismatch");
		}
		// Content-MD5 may be sent as hex or base64
		if (info != null && info.contentMd5 != null && !info.contentMd5.isBlank()) {
			String expected = DlcDownloadUtil.normalizeHash(info.contentMd5);
			String actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5");
			String actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile);
			if (actualHex != null && actualBase64 != null) {
				if (expected.equalsIgnoreCase(actualHex) || expected.equalsIgnoreCase(actualBase64)) {
					return;
				}
			}
			Files.deleteIfExists(tempFile);
			throw new IOException("hash mismatch");
		}
		long expectedSize = candidate == null ? -1 : candidate.expectedSize;
		// The source's declared size takes precedence; the response total fills in only when the
		// source gave none, as for direct URLs.
		if (expectedSize <= 0 && info != null && info.totalBytes > 0) {
			expectedSize = info.totalBytes;
		}
		if (expectedSize > 0) {
			long size = Files.size(tempFile);
			if (size != expectedSize) {
				Files.deleteIfExists(tempFile);
				throw new IOException("size mismatch");
			}
		}
	}

	/**
	 * Translates short hash names to the standard algorithm names, ignoring case; unrecognised
	 * names pass through unchanged.
	 */
	private String mapHashAlgorithm(String hashType) {
		if (hashType == null) {
			return null;
		}
		return switch (hashType.toLowerCase(Locale.ROOT)) {
			case "sha1", "sha-1" -> "SHA-1";
			case "sha256", "sha-256" -> "SHA-256";
			case "sha512", "sha-512" -> "SHA-512";
			case "md5" -> "MD5";
			default -> hashType;
		};
	}

	private String stripJson(String name) {
		return Json5Util.stripJsonExtension(name);
	}
}
