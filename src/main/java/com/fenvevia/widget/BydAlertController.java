/*
 * Lays out and wires up a themed alert dialog inside an existing window. The constructor finds the
 * title, default content, custom content and button panels, and the public set* methods fill them.
 * setParams then applies, in a fixed order, theme-dependent dimensions, dim, message alignment, a
 * height cap, spacing and button layout. Buttons appear only when their text is non-empty, and
 * every click goes through one shared View listener that posts messages to a Handler holding the
 * dialog weakly. onConfigurationChanged re-reads theme colours, backgrounds and dim; setThemeId,
 * setMessage and the button fields must be set before setParams, which reads them once.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.fenvevia.widget.utils.BydConstraintLinearLayout;

import java.lang.ref.WeakReference;

public class BydAlertController {

  /**
   * Value 1 stays clear of the DialogInterface button constants (-1, -2, -3), which share the same
   * what switch in ButtonHandler.
   */
  private static final int MSG_DISMISS_DIALOG = 1;
  //设置按钮的宽高
  private int mButtonDefaultWidth;
  /**
   * These pixel sizes stay 0 until initConstant runs from setParams, so every button sizing step
   * depends on that call coming first.
   */
  private int mButtonMaxWidth;
  private int mButtonMaxHeight;
  private int mButtonTwoLineHeight;
  private int mButtonDefaultHeight;
  private int mButtonMessagePadding;
  /**
   * Wrap width in pixels that setTextMessage uses to count message lines before choosing the
   * alignment.
   */
  private int mMessageTextLength;

  private Window mWindow = null;
  private Context mContext = null;
  private ImageView mIcon = null;
  TextView mTitleTextView;
  private DialogInterface mDialog = null;
  private Handler mHandler = null;
  public CharSequence mButtonPositiveText;
  public CharSequence mButtonNegativeText;
  public CharSequence mButtonNeutralText;
  public DialogInterface.OnClickListener mPositiveButtonListener;
  public DialogInterface.OnClickListener mNegativeButtonListener;
  public DialogInterface.OnClickListener mNeutralButtonListener;

  //使用 Space 和 Button 控制布局
  private Button mButtonPositive = null;
  private Button mButtonNegative = null;
  private Button mButtonNeutral = null;
  protected ViewGroup mTitlePanel;
  protected ViewGroup mDefaultContentPanel;
  protected ViewGroup mCustomContentPanel;
  protected ViewGroup mButtonPanel;
  private Message mButtonPositiveMessage;
  private Message mButtonNegativeMessage;
  private Message mButtonNeutralMessage;
  /**
   * Holds the last button that reported a text change and its new line count; it stays (null, 0)
   * until a change arrives.
   */
  private Pair<BydAlertDialogButton, Integer> mRefreshButtonPair = Pair.create(null, 0);
  private boolean mIsRefreshButtonLine = false;
  /**
   * All three default to true, so any button click dismisses the dialog unless its flag is cleared
   * before the click.
   */
  protected boolean mIsClickPositiveBtnToClose = true;
  protected boolean mIsClickNegativeBtnToClose = true;
  protected boolean mIsClickNeutralBtnToClose = true;
  private float mWindowDimAmount;
  private Drawable mDialogBackground;
  private Drawable mScrollViewBackground;
  private int mTitleTextColor;
  private int mMessageTextColor;
  /**
   * Cached line counts for each button; 0 means not yet measured, and getMaxLineFromButtons fills
   * these fields on demand.
   */
  private int mPositiveButtonLine;
  private int mNegativeButtonLine;
  private int mNeutralButtonLine;
  private CharSequence mMessage;
  private TextView mMessageView;
  private ScrollView mScrollView;
  private int mBydThemeId;

  /**
   * The panels are looked up once here, and every later step reuses these references.
   */
  public BydAlertController(Context context, Window window, DialogInterface dialog) {
    mWindow = window;
    mDialog = dialog;
    mContext = context;
    mHandler = new ButtonHandler(dialog);

    mTitlePanel = mWindow.findViewById(R.id.topPanel);
    mDefaultContentPanel = mWindow.findViewById(R.id.contentPanel);
    mCustomContentPanel = mWindow.findViewById(R.id.customPanel);
    mButtonPanel = mWindow.findViewById(R.id.buttonPanel);
  }

  /**
   * initConstant has to run before setupButton because button widths and heights come from the
   * dimensions it loads. setWindowDim sets a fixed 0.8 dim, which onConfigurationChanged may later
   * replace.
   */
  public void setParams() {
    //初始化变量
    initConstant();
    setWindowDim();
    setTextMessage();
    setDialogMaxHeight();
    setSpaceDisplay();
    setupButton();
  }

  private void initConstant() {
    // The three pad theme ids load the pad dimension set; any other id, including the unset field,
    // loads the default set.
    switch (mBydThemeId) {
      case BydAlertDialog.THEME_PAD_BYD_DEFAULT:
      case BydAlertDialog.THEME_PAD_BYD_DEFAULT_LIGHT:
      case BydAlertDialog.THEME_PAD_BYD_DEFAULT_NIGHT:
        mButtonDefaultWidth = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_pad_alert_dialog_btn_width);
        mButtonMaxWidth = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_pad_alert_dialog_btn_max_width);
        mButtonMaxHeight = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_pad_alert_dialog_button_max_height);
        mButtonTwoLineHeight = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_pad_alert_dialog_button_two_line_height);
        mButtonDefaultHeight = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_pad_alert_dialog_button_min_height);
        mButtonMessagePadding = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_alert_dialog_panel_padding);
        mMessageTextLength = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_pad_alert_dialog_message_width);
        break;
      default:
        mButtonDefaultWidth = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_alert_dialog_btn_width);
        mButtonMaxWidth = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_alert_dialog_btn_max_width);
        mButtonMaxHeight = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_alert_dialog_button_max_height);
        mButtonTwoLineHeight = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_alert_dialog_button_two_line_height);
        mButtonDefaultHeight = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_alert_dialog_button_min_height);
        mButtonMessagePadding = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_alert_dialog_panel_padding);
        mMessageTextLength = mContext.getResources()
            .getDimensionPixelSize(R.dimen.byd_alert_dialog_message_width);
        break;
    }
  }

  /**
   * Caps the dialog at 75% of the physical display height in landscape and 60% in portrait. For
   * example, a 1080 px tall landscape display gives 810 px. Without a WindowManager the height
   * stays 0, and so does the cap.
   */
  private void setDialogMaxHeight() {
    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Point realSize = new Point();
    int height = 0;
    if (wm != null) {
      wm.getDefaultDisplay().getRealSize(realSize);
      height = realSize.y;
    }
    int realHeight;
    if (mContext.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE) {
      realHeight = (int) (height * 0.75);
    } else {
      realHeight = (int) (height * 0.6);
    }
    BydConstraintLinearLayout contentLayout = mWindow.findViewById(R.id.parentPanel);
    contentLayout.setMaximizeHeight(realHeight);
  }

  /**
   * Applies only to a plain message dialog, meaning the custom panel is gone and the default
   * content is visible. It shows a top spacer when the title is hidden and a bottom spacer when
   * the buttons are hidden.
   */
  private void setSpaceDisplay() {
    if (mCustomContentPanel.getVisibility() == View.GONE
        && mDefaultContentPanel.getVisibility() == View.VISIBLE) {
      // 表明没有title
      if (mTitlePanel != null && mTitlePanel.getVisibility() == View.GONE) {
        View spaceTop = mWindow.findViewById(R.id.contentMarginWithoutTitle);
        spaceTop.setVisibility(View.VISIBLE);
      }
      if (mButtonPanel != null && mButtonPanel.getVisibility() == View.GONE) {
        View noButtonSpace = mWindow.findViewById(R.id.contentNoButtonSpace);
        noButtonSpace.setVisibility(View.VISIBLE);
      }
    }
  }

  private void setupButton() {
    // With no visible button panel, no button references are taken, so getButton keeps returning
    // null.
    if (mButtonPanel == null || mButtonPanel.getVisibility() != View.VISIBLE) {
      return;
    }
    int buttonCount = (hasPositiveButton() ? 1 : 0)
        + (hasNegativeButton() ? 1 : 0)
        + (hasNeutralButton() ? 1 : 0);
    // With three buttons, the panel's children are replaced by the three-button layout. This must
    // happen before button1 to button3 are looked up, so that the references point at the new
    // views.
    if (buttonCount == 3) {
      int defaultLayoutId = R.layout.byd_alert_dialog_three_button_panel;
      TypedValue outValue = new TypedValue();
      mContext.getTheme().resolveAttribute(R.attr.threeBtnLayout, outValue, true);
      // resourceId is 0 when the theme does not define threeBtnLayout, and the built-in layout is
      // used instead.
      int buttonLayoutId =
          outValue.resourceId != 0 ? outValue.resourceId : defaultLayoutId;

      View inflate = LayoutInflater.from(mContext)
          .inflate(buttonLayoutId, null);
      mButtonPanel.removeAllViewsInLayout();
      mButtonPanel.addView(inflate);
    }
    mButtonPositive = mWindow.findViewById(R.id.button1);
    mButtonNegative = mWindow.findViewById(R.id.button2);
    mButtonNeutral = mWindow.findViewById(R.id.button3);
    setButton(DialogInterface.BUTTON_POSITIVE);
    setButton(DialogInterface.BUTTON_NEGATIVE);
    setButton(DialogInterface.BUTTON_NEUTRAL);

    // Only one and two buttons get size handling. With zero or three buttons the method returns,
    // and the buttons keep their layout's sizes.
    switch (buttonCount) {
      case 1:
        // 单个按钮时按内容自适应宽度
        setLayoutParams(mButtonPositive);
        setLayoutParams(mButtonNegative);
        setLayoutParams(mButtonNeutral);
        break;
      case 2:
        Space spaceOne = mWindow.findViewById(R.id.spaceOne);
        Space spaceTwo = mWindow.findViewById(R.id.spaceTwo);
        // If the positive button is present, the pair is positive plus one other and spaceOne
        // separates them. Otherwise the pair is negative and neutral, and spaceTwo is shown.
        spaceOne.setVisibility(hasPositiveButton() ? View.VISIBLE : View.GONE);
        spaceTwo.setVisibility(hasPositiveButton() ? View.GONE : View.VISIBLE);
        // Only the two-button case listens for text changes, so heights set in the one-button case
        // are not recomputed later.
        registerButtonListener();
        int buttonMaxLine = getMaxLineFromButtons();
        setButtonsHeight(buttonMaxLine);
        break;
      default:
        return;
    }
  }

  /**
   * 为按钮设置textChangeListener,用于remeasure按钮高度
   */
  private void registerButtonListener() {
    if (mButtonPositive != null) {
      setButtonTextChangeListener(((BydAlertDialogButton) mButtonPositive));
    }
    if (mButtonNegative != null) {
      setButtonTextChangeListener(((BydAlertDialogButton) mButtonNegative));
    }
    if (mButtonNeutral != null) {
      setButtonTextChangeListener(((BydAlertDialogButton) mButtonNeutral));
    }
  }

  private void setButtonTextChangeListener(BydAlertDialogButton button) {
    // Records the changed button and its freshly measured line count, then recomputes the maximum
    // over all three buttons and resizes them together, so both visible buttons stay the same
    // height.
    button.setOnTextChangeListener(new BydAlertDialogButton.OnTextChangeListener() {
      @Override
      public void onTextChanged(BydAlertDialogButton buttonLis, String textOfButton) {
        mRefreshButtonPair = Pair
            .create(buttonLis, getLineCountForButton(buttonLis, textOfButton));
        mIsRefreshButtonLine = true;
        int buttonMaxLineCount = getMaxLineFromButtons();
        setButtonsHeight(buttonMaxLineCount);
      }
    });
  }

  /**
   * 根据传入的文字获取比按钮宽度的行数
   */
  private int getLineCountForButton(Button button, CharSequence text) {
    // Lines are counted at the default button width minus padding on both sides. For example, a
    // 200 px width with 16 px padding wraps at 168 px.
    int width = mButtonDefaultWidth - mButtonMessagePadding * 2;
    return StaticLayout.Builder.obtain(text, 0, text.length(),
            button.getPaint(), width)
        .build()
        .getLineCount();
  }

  /**
   * 设置三个按钮的高度
   */
  private void setButtonsHeight(int buttonMaxLineCount) {
    // A maximum of 0 or 1 line gives the default height, 2 lines give the two-line height, and 3
    // or more give the max height. Because this is a minimum height, longer text can still make a
    // button taller.
    int currentButtonHeight = mButtonDefaultHeight;
    if (buttonMaxLineCount == 2) {
      currentButtonHeight = mButtonTwoLineHeight;
    } else if (buttonMaxLineCount > 2) {
      currentButtonHeight = mButtonMaxHeight;
    }
    mButtonPositive.setMinHeight(currentButtonHeight);
    mButtonNegative.setMinHeight(currentButtonHeight);
    mButtonNeutral.setMinHeight(currentButtonHeight);
  }

  /**
   * 获取三个按钮中的最大行数
   */
  private int getMaxLineFromButtons() {
    // A count of 0, such as for a hidden button with empty text, counts as unmeasured and is
    // measured again on each call.
    if (mPositiveButtonLine == 0) {
      mPositiveButtonLine = getLineCountForButton(mButtonPositive, mButtonPositive.getText());
    }
    if (mNegativeButtonLine == 0) {
      mNegativeButtonLine = getLineCountForButton(mButtonNegative, mButtonNegative.getText());
    }
    if (mNeutralButtonLine == 0) {
      mNeutralButtonLine = getLineCountForButton(mButtonNeutral, mButtonNeutral.getText());
    }
    BydAlertDialogButton buttonLis = mRefreshButtonPair.first;
    int lineCount = mRefreshButtonPair.second;
    // The refresh flag is never cleared, so the latest reported change is applied again on every
    // later call. The button is matched by view id.
    if (mIsRefreshButtonLine && buttonLis != null) {
      if (buttonLis.getId() == mButtonPositive.getId()) {
        mPositiveButtonLine = lineCount;
      } else if (buttonLis.getId() == mButtonNegative.getId()) {
        mNegativeButtonLine = lineCount;
      } else if (buttonLis.getId() == mButtonNeutral.getId()) {
        mNeutralButtonLine = lineCount;
      }
    }
    // Example: positive at 1 line, negative at 2 and neutral at 0 give a maximum of 2, so the
    // buttons get the two-line height.
    int twoMax = Math.max(mPositiveButtonLine, mNegativeButtonLine);
    return Math.max(twoMax, mNeutralButtonLine);
  }

  /**
   * 设置最大行数
   */
  private void setLayoutParams(Button button) {
    // The width becomes wrap-content between the default and max widths, and the text is limited
    // to three lines, so a single button sizes to its label.
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    button.setLayoutParams(layoutParams);
    button.setMinWidth(mButtonDefaultWidth);
    button.setMaxWidth(mButtonMaxWidth);
    button.setMaxLines(3);
  }

  /**
   * 设置按钮信息
   *
   * DialogInterface.BUTTON_POSITIVE (肯定，是，确定等);
   * DialogInterface.BUTTON_NEGATIVE(否定或者取消);
   * DialogInterface.BUTTON_NEUTRAL（中立，忽略等）；
   */
  private void setButton(int whichButton) {
    // Empty text hides the button. Otherwise the button gets its text and the shared click
    // handler, and a listener message is built only when a listener exists, so a button without
    // one can still dismiss the dialog.
    switch (whichButton) {
      case DialogInterface.BUTTON_POSITIVE:
        if (!hasPositiveButton()) {
          mButtonPositive.setVisibility(View.GONE);
          break;
        }
        mButtonPositive.setText(mButtonPositiveText);
        mButtonPositive.setVisibility(View.VISIBLE);
        mButtonPositive.setOnClickListener(mButtonHandler);
        if (mPositiveButtonListener != null) {
          // The listener gets every click; with close-on-click set, mButtonHandler dismisses the
          // dialog after it. The flags and listeners must be set before setParams.
          mButtonPositiveMessage = mHandler.obtainMessage(whichButton, mPositiveButtonListener);
        }
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        if (!hasNegativeButton()) {
          mButtonNegative.setVisibility(View.GONE);
          break;
        }
        mButtonNegative.setText(mButtonNegativeText);
        mButtonNegative.setVisibility(View.VISIBLE);
        mButtonNegative.setOnClickListener(mButtonHandler);
        if (mNegativeButtonListener != null) {
          mButtonNegativeMessage = mHandler.obtainMessage(whichButton, mNegativeButtonListener);
        }
        break;
      case DialogInterface.BUTTON_NEUTRAL:
        if (!hasNeutralButton()) {
          mButtonNeutral.setVisibility(View.GONE);
          break;
        }
        mButtonNeutral.setText(mButtonNeutralText);
        mButtonNeutral.setVisibility(View.VISIBLE);
        mButtonNeutral.setOnClickListener(mButtonHandler);
        if (mNeutralButtonListener != null) {
          mButtonNeutralMessage = mHandler.obtainMessage(whichButton, mNeutralButtonListener);
        }
        break;
    }
  }

  private boolean hasPositiveButton() {
    return !TextUtils.isEmpty(mButtonPositiveText);
  }

  private boolean hasNegativeButton() {
    return !TextUtils.isEmpty(mButtonNegativeText);
  }

  private boolean hasNeutralButton() {
    return !TextUtils.isEmpty(mButtonNeutralText);
  }

  /**
   * Keeps the controller through a WeakReference so that these params do not keep it alive; the
   * one-argument constructor leaves mAlertRef null.
   */
  public static class AlertParams {

    /**
     * Controller UI for the dialog.
     */
    public WeakReference<BydAlertController> mAlertRef;
    /**
     * Context Needed for attaching LayoutInflater.
     */
    public Context mContext = null;

    public AlertParams(Context context, BydAlertController alertController) {
      mAlertRef = new WeakReference<BydAlertController>(alertController);
      mContext = context;
    }

    public AlertParams(Context context) {
      this.mContext = context;
    }

  }

  /**
   * 设置背景窗体的昏暗度
   */
  public void setWindowDim() {
    // Uses a fixed 0.8 at setParams time; setDimForWindow may replace it with a theme or day/night
    // value.
    if (mWindow != null) {
      mWindow.setDimAmount(0.8f);
    }
  }

  /**
   * Returns null for any other constant, and for every button until setupButton has looked them
   * up.
   */
  public Button getButton(int whichButton) {
    switch (whichButton) {
      case DialogInterface.BUTTON_POSITIVE:
        return mButtonPositive;

      case DialogInterface.BUTTON_NEGATIVE:
        return mButtonNegative;

      case DialogInterface.BUTTON_NEUTRAL:
        return mButtonNeutral;

      default:
        return null;
    }
  }

  /**
   * A static class holding only a weak reference, so queued messages do not keep the dialog alive.
   * A button listener may receive null if the dialog has already been collected. The no-argument
   * Handler constructor binds to the looper of the thread that builds the controller.
   */
  private static class ButtonHandler extends Handler {

    // Button clicks have Message.what as the BUTTON{1,2,3} constant
    private WeakReference<DialogInterface> mDialog = null;

    public ButtonHandler(DialogInterface dialog) {
      mDialog = new WeakReference<DialogInterface>(dialog);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DialogInterface.BUTTON_POSITIVE:
        case DialogInterface.BUTTON_NEGATIVE:
        case DialogInterface.BUTTON_NEUTRAL:
          ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
          break;

        // The dismiss message carries the dialog itself in obj rather than the weak reference.
        case MSG_DISMISS_DIALOG:
          ((DialogInterface) msg.obj).dismiss();
      }
    }
  }

  private final View.OnClickListener mButtonHandler = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Message message = null;
      if (view == mButtonPositive && mButtonPositiveMessage != null) {
        // The stored message is copied because sendToTarget hands the sent message back for
        // recycling after delivery; sending the template itself would leave nothing valid for
        // later clicks.
        message = Message.obtain(mButtonPositiveMessage);
      } else if (view == mButtonNegative && mButtonNegativeMessage != null) {
        message = Message.obtain(mButtonNegativeMessage);
      } else if (view == mButtonNeutral && mButtonNeutralMessage != null) {
        message = Message.obtain(mButtonNeutralMessage);
      }
      if (message != null) {
        message.sendToTarget();
      }
      // Sent after the button's message, so the listener runs before the dialog closes.
      if (view == mButtonPositive && mIsClickPositiveBtnToClose
          || view == mButtonNegative && mIsClickNegativeBtnToClose
          || view == mButtonNeutral && mIsClickNeutralBtnToClose) {
        mHandler.obtainMessage(MSG_DISMISS_DIALOG, mDialog).sendToTarget();
      }
    }
  };

  /**
   * 设置文本内容
   */
  public void setMessage(CharSequence message) {
    // The message is stored only when the default content panel is visible and the message view
    // exists. It must be set before setParams for setTextMessage to align it; a later call updates
    // the text without changing the alignment.
    if (mDefaultContentPanel.getVisibility() == View.VISIBLE) {
      if (mMessageView == null) {
        mMessageView = mWindow.findViewById(R.id.message);
      }
      if (mMessageView != null) {
        this.mMessage = message;
        mMessageView.setText(message);
      }

    }
  }

  /**
   * 根据行数自动设置文字的居中或居左
   */
  private void setTextMessage() {
    // The message is wrapped at mMessageTextLength. More than 2 lines makes it start-aligned,
    // while 1 or 2 lines, including an empty message, keep it centered.
    if (mMessageView != null && mMessage != null) {
      int width = mMessageTextLength;
      mMessageView.setText(mMessage);
      int lineCount = StaticLayout.Builder.obtain(mMessage, 0, mMessage.length(),
              mMessageView.getPaint(), width)
          .build()
          .getLineCount();
      if (lineCount > 2) {
        mMessageView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mMessageView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
      } else {
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      }
    }
  }

  /**
   * 设置自定义View
   */
  public void setView(View view) {
    // Ignored unless the custom panel is visible and the view is non-null. The view fills the
    // panel's width and wraps its height.
    if (mCustomContentPanel.getVisibility() == View.VISIBLE) {
      if (view != null) {
        FrameLayout custom = mWindow.findViewById(R.id.custom);
        custom.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }
  }

  /**
   * 设置标题
   */
  public void setTitle(Drawable icon, CharSequence title) {
    // The icon found here is the one setOnClickListener attaches to, and a null icon leaves the
    // existing image in place. The title view is cached so that onConfigurationChanged can
    // recolour it.
    if (mTitlePanel.getVisibility() == View.VISIBLE) {
      mIcon = mWindow.findViewById(R.id.icon);
      if (mIcon != null && icon != null) {
        mIcon.setImageDrawable(icon);
      }
      if (mTitleTextView == null) {
        mTitleTextView = mWindow.findViewById(R.id.alertTitle);
      }
      mTitleTextView.setText(title);
    }
  }

  /**
   * Replaces the title panel's contents only while that panel is visible.
   */
  public void setCustomTitle(View customTitleView) {
    if (mTitlePanel.getVisibility() == View.VISIBLE) {
      mTitlePanel.removeAllViewsInLayout();
      mTitlePanel.addView(customTitleView);
    }
  }

  /**
   * Replaces the panel only while it is visible. Calling this before setParams means setupButton
   * looks up button1 to button3 inside the new panel.
   */
  public void setButtonPanel(View panel) {
    if (mButtonPanel.getVisibility() == View.VISIBLE) {
      mButtonPanel.removeAllViewsInLayout();
      mButtonPanel.addView(panel);
    }
  }

  /**
   * 设置某个布局的显示和隐藏
   */
  public void setVisible(ViewGroup targetViewGroup, boolean isShow) {
    if (targetViewGroup != null) {
      if (isShow) {
        targetViewGroup.setVisibility(View.VISIBLE);
      } else {
        targetViewGroup.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Has an effect only after setTitle has found the icon. The listener receives the icon view, and
   * a null listener makes clicks do nothing.
   */
  public void setOnClickListener(View.OnClickListener listener) {
    if (mIcon != null) {
      mIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            listener.onClick(mIcon);
          }
        }
      });
    }
  }

  public void onConfigurationChanged(Configuration newConfig) {
    // A context for the new configuration resolves the dialog theme, so backgrounds, colours and
    // dim follow changes such as night mode.
    Context context = mContext.createConfigurationContext(newConfig);
    int themeId = BydAlertDialog.resolveDialogTheme(context);
    Context dialogContext = new ContextThemeWrapper(context, themeId);
    TypedArray a = dialogContext.obtainStyledAttributes(R.styleable.BydAlertDialog);
    //window的背景
    mDialogBackground = a
        .getDrawable(R.styleable.BydAlertDialog_android_windowBackground);
    mScrollViewBackground = a
        .getDrawable(R.styleable.BydAlertDialog_android_scrollbarThumbVertical);
    a.recycle();
    TypedValue typedValue = new TypedValue();
    dialogContext.getTheme().resolveAttribute(R.attr.bydAlertDialogTitleTextColor, typedValue,
        true);
    // resourceId is 0 when the attribute does not resolve to a resource, and the previous colour,
    // initially 0, is kept. The same TypedValue is reused because resolveAttribute overwrites it.
    if (typedValue.resourceId != 0) {
      mTitleTextColor = dialogContext.getColor(typedValue.resourceId);
    }
    dialogContext.getTheme().resolveAttribute(R.attr.bydAlertDialogMessageTextColor, typedValue,
        true);
    if (typedValue.resourceId != 0) {
      mMessageTextColor = dialogContext.getColor(typedValue.resourceId);
    }
    mWindow.setBackgroundDrawable(mDialogBackground);
    if (mTitleTextView != null) {
      mTitleTextView.setTextColor(mTitleTextColor);
    }
    if (mMessageView != null) {
      mMessageView.setTextColor(mMessageTextColor);
    }
    // The scrollbar thumb setter exists only from API 29 (Q), so older devices keep their existing
    // thumb.
    if (mDefaultContentPanel.getVisibility() == View.VISIBLE) {
      mScrollView = mWindow.findViewById(R.id.scrollView);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        mScrollView.setVerticalScrollbarThumbDrawable(mScrollViewBackground);
      }
    }
    setDimForWindow(dialogContext);
  }

  /**
   * A non-zero bydAlertDialogDimAmount from the theme wins. When it is unset, the fresh TypedValue
   * reads 0, and night mode uses 0.8 while day mode uses 0.5.
   */
  private void setDimForWindow(Context context) {
    TypedValue outValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.bydAlertDialogDimAmount, outValue, true);
    if (outValue.getFloat() != 0) {
      mWindowDimAmount = outValue.getFloat();
      mWindow.setDimAmount(mWindowDimAmount);
    } else {
      if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
          == Configuration.UI_MODE_NIGHT_YES) {
        mWindow.setDimAmount(0.8f);
      } else {
        mWindow.setDimAmount(0.5f);
      }
    }
  }

  /**
   * Read only by initConstant, so it must be called before setParams to select the pad dimension
   * set.
   */
  public void setThemeId(int mThemeId) {
    this.mBydThemeId = mThemeId;
  }
}
