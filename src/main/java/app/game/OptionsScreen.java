/*
 * Builds the options screen: music and sound rows, each a 0..10 slider between icons that set it
 * to 0 or 10, plus an overscan toggle when feature 12 exists and a restore-purchases row when the
 * purchase service is open. Every widget and the reset dialog send their events to handleEvent. It
 * sorts them first by source (purchase service, then reset dialog) and otherwise by widget id.
 * Slider steps map to stored volumes at ten per step, and goBack saves through the manager before
 * leaving.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.Font;
import mojo.Image;
import mojo.NativeBridge;
import mojo.PoolableNode;
import mojo.iap.PurchaseService;
import mojo.screen.ChoiceDialog;
import mojo.screen.LinesItem;
import mojo.screen.ProfileScreen;
import mojo.ui.BoxLayout;
import mojo.ui.ImageWidget;
import mojo.ui.LayoutParams;
import mojo.ui.ProgressBar;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;

public final class OptionsScreen extends mojo.screen.Screen {

	static OptionsScreen instance;
	private ProgressBar musicSlider;
	private ProgressBar soundSlider;
	private ChoiceDialog resetDialog;

	static {
		// A single shared instance is created when the class loads.
		instance = new OptionsScreen();
	}

	/**
	 * The slider runs 0..10. maxId is the icon that sets it to 10 and minId the icon that sets it
	 * to 0; the row order is min icon, slider, max icon.
	 */
	private ProgressBar createSlider(WidgetGroup parent, int sliderId, int value, Image left, Image right, int maxId, int minId) {
		Image maxIcon = Image.get(51);
		Image minIcon = Image.get(50);

		ProgressBar slider = new ProgressBar();
		slider.setId(sliderId);
		slider.resetPadding();
		slider.maxValue = 10;
		slider.setValue(value);
		slider.setImages(left, right);
		slider.addListener(this);

		//---------------------------------
		// Row
		//---------------------------------

		WidgetGroup row = new WidgetGroup();

		// Layout
		row.setLayout(new BoxLayout(16, 1));

		// Right icon: sets the slider to its maximum
		ImageWidget maxButton = new ImageWidget();
		maxButton.setId(maxId);
		maxButton.image = maxIcon;
		maxButton.setFocusable(true);
		maxButton.addListener(this);

		// Left icon: sets the slider to its minimum
		ImageWidget minButton = new ImageWidget();
		minButton.setId(minId);
		minButton.image = minIcon;
		minButton.setFocusable(true);
		minButton.addListener(this);

		row.add(minButton);
		row.add(slider);
		row.add(maxButton);
		
		parent.add(row);
		
		return slider;
	}

	@Override
	public final void buildContent(WidgetGroup panel) {
		addRect(panel, 16, 0, 0);
		panel.setLayout(new BoxLayout(12, 2));
		// Volumes read here are divided by 10 to give a slider step, and handleEvent writes the
		// step times 10 back. A stored 70 shows as 7 and step 7 writes 70; integer division also
		// turns 75 into 7.
		int musicVolume = ArrayUtils.getVolume(0);
		int soundVolume = ArrayUtils.getVolume(1);
		Font font = MenuScreen2.labelFont;
		Image sliderRight = Image.get(49);
		Image sliderLeft = Image.get(48);
		Image toggleOn = Image.get(47);
		Image toggleOff = Image.get(46);
		Image.get(44);
		Image restoreIcon = Image.get(45);

		BoxLayout rowLayout = new BoxLayout(0, 2);
		LayoutParams rowParams = new LayoutParams();
		rowParams.marginLeft = 8;
		rowParams.marginRight = 8;
		rowParams.horizontalAlign = 5;
		LayoutParams labelParams = new LayoutParams();
		labelParams.marginLeft = 0;
		labelParams.marginRight = 0;
		BoxLayout toggleLayout = new BoxLayout(16, 1);
		LayoutParams toggleRowParams = new LayoutParams();
		toggleRowParams.setWidth(573, 0);
		toggleRowParams.marginLeft = 8;
		toggleRowParams.marginRight = 8;
		LayoutParams toggleLabelParams = new LayoutParams();
		toggleLabelParams.marginTop = 8;
		toggleLabelParams.horizontalAlign = 1;
		LayoutParams toggleParams = new LayoutParams();
		toggleParams.horizontalAlign = 2;

		WidgetGroup musicRow = addGroup(panel, rowLayout, rowParams);
		addTextDefault(musicRow, labelParams, NLS("MUSIC"), font);
		// Music uses slider id 4 with max icon 7 and min icon 8, and handleEvent's cases for these
		// ids must stay in step.
		musicSlider = createSlider(musicRow, 4, musicVolume/10, sliderLeft, sliderRight, 7, 8);
		addFocusable(musicSlider);
		
		WidgetGroup soundRow = addGroup(panel, rowLayout, rowParams);
		addTextDefault(soundRow, labelParams, NLS("SOUNDS"), font);
		// Sound uses slider id 3, max icon 5 and min icon 6.
		soundSlider = createSlider(soundRow, 3, soundVolume/10, sliderLeft, sliderRight, 5, 6);
		addFocusable(soundSlider);

		if (ArrayUtils.hasFeature(12)) {
			WidgetGroup row = addGroup(panel, toggleLayout, toggleRowParams);
			addTextDefault(row, toggleLabelParams, NLS("OVERSCAN"), font);
			// Toggle id 12 starts from app flag 128, which handleEvent updates together with the
			// overscan setting.
			addToggle(row, toggleParams, 12, NativeBridge.app.getFlag(128), toggleOn, toggleOff);
			addFocusable(row);
			registerFocusable(row);
			row.setFocusable(true);
		}
		PurchaseService service = ArrayUtils.getPurchaseService();
		if (service != null && service.isOpen()) {
			WidgetGroup row = addGroup(panel, toggleLayout, toggleRowParams);
			addTextDefault(row, toggleLabelParams, NLS("RESTORE PURCHASES"), font);
			// Toggle id 11 uses the same icon for both states, so it works as a press-to-restore
			// button.
			addToggle(row, toggleParams, 11, true, restoreIcon, restoreIcon);
			addFocusable(row);
			registerFocusable(row);
			row.setFocusable(true);
		}
	}

	@Override
	public final void buildButtons(WidgetGroup buttonPanel) {
		addDefaultButton(buttonPanel);
		addCaptionButton(buttonPanel, 2, NLS("Profile"), null);
	}

	@Override
	public final void goBack() {
		GameApp.manager.save();
		super.goBack();
	}

	@Override
	public final void createPanel() {
		// resetDialog must exist before events reach handleEvent, which compares against it before
		// the Widget cast.
		resetDialog = new ChoiceDialog(((LinesItem)PoolableNode.pool[258]).lines);
		resetDialog.addListener(this);
		super.createPanel();
	}

	@Override
	public final void handleEvent(int e, Object source, Object data) {
		// Purchase-service events are handled first because the service is not a Widget. Events 3
		// and 4 both detach this listener and hide the message overlay that case 11 shows, and
		// event 4 also clears app flag 16.
		if (source instanceof PurchaseService) {
			PurchaseService service = ArrayUtils.getPurchaseService();
			switch (e) {
			case 3:
				service.removeListener(this);
				hideOverlay();
				break;
			case 4:
				NativeBridge.app.setFlag(16, false);
				service.removeListener(this);
				hideOverlay();
				break;
			}
			return;
		}

		if (source == resetDialog) {
			// Choice 0 hands this screen to the manager's confirm, and choice 1 returns to the
			// main menu.
			switch (e) {
			case 0:
				GameApp.manager.confirm(this);
				break;
			case 1:
				NativeBridge.app.showScreen(mojo.screen.MenuScreen.INSTANCE);
				break;
			}
			return;
		}

		// Any remaining source is cast to Widget, so other event senders must be widgets or the
		// cast throws.
		Widget widget = (Widget) source;
		switch (widget.getId()) {
		case 1:
			goBack();
			break;
		case 2:
			NativeBridge.app.playClick();
			NativeBridge.app.replaceScreen(ProfileScreen.INSTANCE);
			break;
		case 9:
			NativeBridge.app.setFlag(2, e != 0);
			NativeBridge.app.playClick();
			break;
		case 10:
			NativeBridge.app.playClick();
			GameApp.manager.show(resetDialog);
			break;
		case 11:
			NativeBridge.app.playClick();
			PurchaseService service = ArrayUtils.getPurchaseService();
			// The service is checked again at press time; if it is missing or closed, the screen
			// just closes.
			if (service == null || !service.isOpen()) {
				goBack();
				return;
			}
			showMessage(NLS("Restoring Purchases..."), true);
			// Listening starts before requestRestore so the completion events reach the purchase
			// branch above and close the message.
			service.addListener(this);
			service.requestRestore();
			break;
		case 12:
			NativeBridge.app.playClick();
			ArrayUtils.setOverscan(e != 0);
			NativeBridge.app.setFlag(128, e != 0);
			break;
		case 3:
			NativeBridge.app.playTick();
			// Slider events carry the new step in e, so step 4 sets the sound volume to 40.
			ArrayUtils.setVolume(1, e * 10);
			break;
		case 4:
			NativeBridge.app.playTick();
			ArrayUtils.setVolume(0, e * 10);
			break;
		case 5:
			// Icon presses set the slider directly to its end value.
			soundSlider.setValue(10);
			break;
		case 6:
			soundSlider.setValue(0);
			break;
		case 7:
			musicSlider.setValue(10);
			break;
		case 8:
			musicSlider.setValue(0);
			break;
		}
	}

}
