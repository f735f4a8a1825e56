package com.fenvevia.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvevia.widget.tab.BydTitleTab;

import java.util.ArrayList;

/**
 * The UI kit's example: every control from XML (layout kit_example) under the kit theme, then the
 * alert dialog and the popup menu opened. Run it with the start command (README).
 */
public class KitExampleActivity extends AppCompatActivity {

    BydAlertDialog mDialog;
    BydPopupMenu mPopupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The kit theme is set before super.onCreate, so the views inflated from XML resolve the
        // kit's attributes.
        setTheme(R.style.Theme_Byd_Kit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kit_example);

        BydTitleBar titleBar = findViewById(R.id.kit_title_bar);
        titleBar.setTitle("UI kit");
        titleBar.setEndIconImages(R.drawable.byd_pvt_icon_placeholder, R.drawable.byd_pvt_icon_placeholder,
                R.drawable.byd_pvt_icon_placeholder);
        BydTitleTab titleTab = findViewById(R.id.kit_title_tab);
        for (String tab : new String[] {"Tab one", "Tab two", "Tab three"}) {
            // Three tabs are added; KitTest expects a tab count of 3.
            titleTab.getTitleScrollView().addTab(titleTab.getTitleScrollView().newTab().setText(tab));
        }
        BydVerticalSlideBar verticalSlideBar = findViewById(R.id.kit_vertical_slide_bar);
        verticalSlideBar.setProgress(70);
        BydHorizontalSlideBar slideBar = findViewById(R.id.kit_slide_bar);
        slideBar.setProgress(40);

        ArrayList<BydPopupItem> items = new ArrayList<>();
        items.add(new BydPopupItem("First"));
        items.add(new BydPopupItem("Second"));
        items.add(new BydPopupItem("Third"));
        // Item 1 starts checked; KitTest expects that row to lose its check mark when item 2 is
        // tapped.
        mPopupMenu = new BydPopupMenu(this, items).setChecked(1);

        mDialog = new BydAlertDialog.Builder(this)
                .setTitle(R.drawable.byd_pvt_icon_placeholder, "Dialog")
                .setMessage("A message in the kit's alert dialog.")
                .setPositiveButton("OK", (d, which) -> { })
                .setNegativeButton("Cancel", (d, which) -> { })
                .create();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The popup and the dialog open from a post, so the anchor is attached and laid out first.
        // KitTest expects both to be showing after setup.
        findViewById(R.id.kit_over_scroll_text).post(() -> {
            mPopupMenu.getPopupWindow().showAsDropDown(findViewById(R.id.kit_over_scroll_text));
            mDialog.show();
        });
    }
}
