/*
 * Lets the user pick a chat font size with a SeekBar and previews it on sample chat messages.
 * initSecondaryIfOvermuch builds three sample messages, binds them to a ChatExampleAdapter, and
 * restores the stored mode into the seek bar and the preview. Each progress change saves the mode
 * through the setting model, shows the matching description and rebuilds the preview rows.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ChatExampleAdapter;

import java.util.ArrayList;
import java.util.List;

public class FontSettingActivity extends BaseActivity {
    private SeekBar seekBar;
    private ListView listView;
    private ChatExampleAdapter adapter;
    TextView tvSizeDescription;
    String[] fontDescriptions;
    /**
     * Holds the seek bar position, which is also the font-size mode and the index into
     * fontDescriptions. The bar's range must stay within that array.
     */
    int preference = 0;

    @Override
    public int getContentViewId() {
        return R.layout.activity_font_setting;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = LanguageUtil.getString(R.string.font_size);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        listView = (ListView) findViewById(R.id.listView);
        tvSizeDescription = (TextView) findViewById(R.id.tvFontDescription);
        fontDescriptions = getResources().getStringArray(R.array.fontSizeDescriptions);
    }

    @Override
    public void loadDataAndBindListeners() {
        tvSizeDescription.setText(fontDescriptions[preference]);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as both the stored mode and the array index.
                preference = progress;
                tvSizeDescription.setText(fontDescriptions[preference]);
                YDApiClient.INSTANCE.getModelManager().getSettingModel().setChatFontSizeMode(preference);

                resetFontSize(preference);
            }
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
        List<ChatMsgInfo> msgs = new ArrayList<ChatMsgInfo>();

        ChatMsgInfo msg = new ChatMsgInfo();
        msg.setMsgType(0);
        msg.setIsMine(true);
        msg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        msg.setMsgId(1L);
        // The own message is sent as the logged-in id; the two others use sender 0.
        msg.setSender(YDLoginModel.getGid());
        msg.getUiTextInfo().setContent(LanguageUtil.getString(R.string.preview_font_size));
        msgs.add(msg);

        msg = new ChatMsgInfo();
        msg.setMsgType(0);
        msg.setIsMine(false);
        msg.setSender(0L);
        msg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        msg.setMsgId(2L);
        msg.getUiTextInfo().setContent(LanguageUtil.getString(R.string.drage_silder_to_set_font_size));
        msgs.add(msg);

        msg = new ChatMsgInfo();
        msg.setMsgType(0);
        msg.setIsMine(false);
        msg.setSender(0L);
        msg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        msg.setMsgId(3L);
        msg.getUiTextInfo().setContent(LanguageUtil.getString(R.string.font_size_setting_prompt));
        msgs.add(msg);

        adapter = new ChatExampleAdapter(this, msgs);
        listView.setAdapter(adapter);

        // Restored only after the adapter exists, because resetFontSize calls into it.
        preference = YDApiClient.INSTANCE.getModelManager().getSettingModel().getChatFontSizeMode();
        seekBar.setProgress(preference);
        resetFontSize(preference);
    }

    private void resetFontSize(int preference) {
        adapter.setFontSize(preference);
        // Detaching and reattaching the adapter makes the list rebuild every row at the new size.
        listView.setAdapter(null);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

}
