/*
 * Shows whether a newer version of the mod exists and lets the user download it, skip prompts for
 * this one update, or go back to the parent screen. When no preset result is passed in, init
 * starts a background check. Checks and downloads run on named worker threads and post their
 * outcome back through the client's execute call; there the checking and downloading flags are
 * cleared and updateButtons re-derives which buttons are enabled. Render shows a single status
 * line, picked from those flags, and a successful download replaces this screen with a restart
 * prompt.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcSelfUpdateScreen extends class_437 {
	private final class_437 parent;
	/**
	 * Besides adding the third button, this flag narrows every button from 140 to 110 so the row
	 * stays compact.
	 */
	private final boolean showSkipThisUpdateButton;

	/**
	 * Null until a check completes, unless a preset was given; a non-null preset skips the
	 * automatic check in init.
	 */
	private DlcSelfUpdateService.SelfUpdateResult result;
	private class_4185 downloadButton;
	private class_4185 skipThisUpdateButton;
	private class_4185 backButton;
	private boolean checking;
	private boolean downloading;
	private String statusText;
	private String errorText;

	public DlcSelfUpdateScreen(class_437 parent, DlcSelfUpdateService.SelfUpdateResult preset) {
		this(parent, preset, false);
	}

	public DlcSelfUpdateScreen(class_437 parent, DlcSelfUpdateService.SelfUpdateResult preset,
				 boolean showSkipThisUpdateButton) {
		super(class_2561.method_43471("dlc_manager.self_update.title"));
		this.parent = parent;
		this.result = preset;
		this.showSkipThisUpdateButton = showSkipThisUpdateButton;
	}

	protected void method_25426() {
		int width = showSkipThisUpdateButton ? 110 : 140;
		int height = 20;
		int spacing = 6;
		int y = this.field_22790 - 40;
		int buttonCount = showSkipThisUpdateButton ? 3 : 2;
		// Example: with the skip button, 3 × 110 plus 2 gaps of 6 gives 342; without it, 2 × 140 +
		// 6 gives 286. startX centers that span.
		int totalWidth = (width * buttonCount) + (spacing * (buttonCount - 1));
		int startX = (this.field_22789 / 2) - (totalWidth / 2);

		this.downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.download"), button -> {
			this.startDownload();
		}).method_46434(startX, y, width, height).method_46431();

		if (showSkipThisUpdateButton) {
			this.skipThisUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update"), button -> {
				this.skipThisUpdate();
			}).method_46434(startX + width + spacing, y, width, height).method_46431();
		} else {
			this.skipThisUpdateButton = null;
		}

		this.backButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip"), button -> {
			class_310.method_1551().method_1507(this.parent);
		}).method_46434(startX + ((width + spacing) * (buttonCount - 1)), y, width, height).method_46431();

		this.method_37063(this.downloadButton);
		if (this.skipThisUpdateButton != null) {
			this.method_37063(this.skipThisUpdateButton);
		}
		this.method_37063(this.backButton);
		this.updateButtons();

		// Init can run again, for example on resize, while a check is still running; startCheck's
		// own guard keeps this from starting a second worker.
		if (this.result == null) {
			this.startCheck();
		}
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);

		int centerX = this.field_22789 / 2;
		int y = 30;
		context.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
		y += 18;

		// The title sits at y 30 and each info line moves y down 14. The latest version is shown
		// only when hasUpdate is set.
		if (this.result != null && this.result.currentVersion != null && !this.result.currentVersion.isBlank()) {
			context.method_27534(this.field_22793,
					class_2561.method_43469("dlc_manager.self_update.current", this.result.currentVersion),
					centerX,
					y,
					0xC8C8C8);
			y += 14;
		}
		if (this.result != null && this.result.latestVersion != null && !this.result.latestVersion.isBlank()
				&& this.result.hasUpdate) {
			context.method_27534(this.field_22793,
					class_2561.method_43469("dlc_manager.self_update.latest", this.result.latestVersion),
					centerX,
					y,
					0xC8C8C8);
			y += 14;
		}

		// The early returns give the status line a fixed priority: checking, then downloading,
		// then error, then "no update".
		if (this.checking) {
			context.method_27534(this.field_22793,
					class_2561.method_43471("dlc_manager.self_update.checking"),
					centerX,
					y,
					0xE6E6E6);
			return;
		}
		if (this.downloading) {
			String text = this.statusText == null ? "" : this.statusText;
			context.method_25300(this.field_22793, text, centerX, y, 0xE6E6E6);
			return;
		}
		if (this.errorText != null && !this.errorText.isBlank()) {
			context.method_25300(this.field_22793, this.errorText, centerX, y, 0xFF6B6B);
			return;
		}
		if (this.result != null && !this.result.hasUpdate) {
			context.method_27534(this.field_22793,
					class_2561.method_43471("dlc_manager.self_update.none"),
					centerX,
					y,
					0xC8C8C8);
		}
	}

	private void startCheck() {
		if (this.checking) {
			return;
		}
		this.checking = true;
		this.errorText = null;
		this.statusText = null;
		this.updateButtons();

		Thread worker = new Thread(() -> {
			DlcSelfUpdateService.SelfUpdateResult checked = DlcSelfUpdateService.checkForUpdate();
			// State changes are handed to the client through execute, so render and updateButtons
			// never see fields half-written by the worker thread.
			class_310.method_1551().execute(() -> {
				this.checking = false;
				this.result = checked;
				this.updateButtons();
			});
		}, "dlc-self-update-check");
		worker.start();
	}

	private void startDownload() {
		// Buttons are already disabled in these states; this guard also covers a call that arrives
		// before the disabled state takes effect.
		if (this.downloading || this.checking || this.result == null || !this.result.hasUpdate) {
			return;
		}

		this.downloading = true;
		this.errorText = null;
		this.statusText = class_2561.method_43471("dlc_manager.self_update.downloading").getString();
		this.updateButtons();

		Thread worker = new Thread(() -> {
			DlcSelfUpdateService.DownloadResult downloadResult = DlcSelfUpdateService.downloadUpdate(this.result);
			class_310.method_1551().execute(() -> {
				this.downloading = false;
				// Failure shows one fixed translated message; nothing from downloadResult beyond
				// success is displayed.
				if (downloadResult.success) {
					showRestartPrompt();
				} else {
					this.errorText = class_2561.method_43471("dlc_manager.self_update.failed").getString();
				}
				this.updateButtons();
			});
		}, "dlc-self-update-download");
		worker.start();
	}

	private void showRestartPrompt() {
		class_437 restartScreen = new class_410(
				confirmed -> {
					// Declining returns to the parent rather than to this screen.
					if (confirmed) {
						class_310.method_1551().method_1592();
					} else {
						class_310.method_1551().method_1507(this.parent);
					}
				},
				class_2561.method_43471("dlc_manager.self_update.title"),
				class_2561.method_43471("dlc_manager.self_update.restart"),
				class_2561.method_43471("dlc_manager.restart_now"),
				class_2561.method_43471("dlc_manager.restart_later")
		);
		class_310.method_1551().method_1507(restartScreen);
	}

	private void skipThisUpdate() {
		// The skip is recorded only for a real update; in every case the user is returned to the
		// parent.
		if (this.result != null && this.result.hasUpdate) {
			DlcSelfUpdateService.skipPromptForUpdate(this.result);
		}
		class_310.method_1551().method_1507(this.parent);
	}

	private void updateButtons() {
		if (this.downloadButton != null) {
			// Download and skip share one rule: no operation running and a result that reports an
			// update.
			boolean enabled = !this.checking && !this.downloading && this.result != null && this.result.hasUpdate;
			this.downloadButton.field_22763 = enabled;
			this.downloadButton.field_22764 = true;
		}
		if (this.skipThisUpdateButton != null) {
			boolean canSkipUpdate = !this.downloading && !this.checking && this.result != null && this.result.hasUpdate;
			this.skipThisUpdateButton.field_22763 = canSkipUpdate;
			this.skipThisUpdateButton.field_22764 = true;
		}
		if (this.backButton != null) {
			// Back is locked only while a check or download runs, so the user cannot leave with a
			// worker still pending.
			this.backButton.field_22763 = !this.downloading && !this.checking;
		}
	}
}
