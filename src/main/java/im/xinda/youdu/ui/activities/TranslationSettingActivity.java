/*
 * Builds the translation settings screen as a grouped list. The rows are the target language, a
 * header that previews how translations are displayed, the auto-translate switch and, only in the
 * internal edition, the translator. Row values are read from the setting model held by
 * YDApiClient. Taps either open a radio-list page or write the new choice back to that model. The
 * click listener and the refresh helpers share the groups list and address rows by fixed group
 * positions 0 to 3, and onResume re-reads the model and redraws.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.model.YDTranslateModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ListGroupAdapter;
import im.xinda.youdu.ui.adapter.base.Group;
import im.xinda.youdu.ui.adapter.base.GroupHelper;
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener;
import im.xinda.youdu.ui.adapter.items.ListButtonItem;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.List;

public class TranslationSettingActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ListGroupAdapter adapter;
    /**
     * Group positions are fixed: 0 target language, 1 display effect header, 2 auto-translate
     * switch, 3 translator; position 3 exists only when the internal edition check passes.
     */
    private List<Group> groups;

    @Override
    public int getContentViewId() {
        return R.layout.translation_setting;
    }

    @Override
    public void initSetting(Setting s) {
        s.title = LanguageUtil.getString(R.string.auto_translate);
        s.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void findViewsId() {
        recyclerView = findViewById(R.id.rv_translation_setting);
    }

    @Override
    public void loadDataAndBindListeners() {
        groups = new ArrayList<>();
        // The visible text of this item is filled later by setTranslateLanguage from the saved
        // target language code.
        groups.add(new Group().addTextItem(LanguageUtil.getString(R.string.translate_to_target),-1));
        groups.add(new Group().setGroupHelper(new GroupHelper() {
            @Override
            public View getHeaderView() {
                // The header is inflated without a parent and set up from the current settings
                // before its click handlers are attached.
                View head = LayoutInflater.from(TranslationSettingActivity.this).inflate(R.layout.display_effect, null);
                setTranslateEffectText(head);

                // Tapping the right half selects translation-only: it sets the two button images
                // to the same pairing setTranslateEffectText uses when showTranslationOnly is
                // true, then saves true.
                head.findViewById(R.id.rl_right).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ImageButton)head.findViewById(R.id.ib_only_translation)).setImageResource(R.drawable.a_04_001_02);
                        ((ImageButton)head.findViewById(R.id.ib_with_orig)).setImageResource(R.drawable.a_04_001_01);
                        setDisplayEffect(true);
                    }
                });
                // The left half is the mirror case, showing the translation together with the
                // original, and saves false.
                head.findViewById(R.id.rl_left).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ImageButton)head.findViewById(R.id.ib_with_orig)).setImageResource(R.drawable.a_04_001_02);
                        ((ImageButton)head.findViewById(R.id.ib_only_translation)).setImageResource(R.drawable.a_04_001_01);
                        setDisplayEffect(false);
                    }
                });
                return head;
            }
        }).andSetTitle(LanguageUtil.getString(R.string.display_effect)));
        // A one-element array lets the anonymous click listener below flip the value, since a
        // captured local must be effectively final; it starts from the model's auto-translate
        // flag.
        boolean[] autoTranslate = new boolean[]{
                YDApiClient.INSTANCE.getModelManager().getSettingModel().isAutoTranslate()
        };
        groups.add(new Group().addButtonItem(LanguageUtil.getString(R.string.auto_translate), autoTranslate[0]));
        // Must match the guard in setTranslator, which writes into groups.get(3) and needs this
        // group to exist.
        if(Utils.isAppInternalEdition(this))
            groups.add(new Group().addTextItem(LanguageUtil.getString(R.string.translator),-1));
        adapter = new ListGroupAdapter(this, groups);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        adapter.setOnGroupItemClick(new OnGroupItemClickListener() {
            @Override
            public void onGroupItemClick(View view, int rowIndex, int types) {
                // rowIndex picks the group; group 1 has no case because its header handles its own
                // taps.
                switch (rowIndex) {
                    case 0:
                        ActivityDispatcher.gotoTranslationSetting(TranslationSettingActivity.this, RadioListActivity.RADIO_TYPE.TYPE_TRANSLATION_SETTING_TARGET_LANGUAGE);
                        break;
                    case 2:
                        // types is used as the item index within the group.
                        ListButtonItem item = groups.get(rowIndex).getButtonItem(types);
                        // Flip the cached flag, update the switch item, then persist the new
                        // value; a starting true becomes false on the first tap and true again on
                        // the next.
                        autoTranslate[0]=!autoTranslate[0];
                        item.setOn(autoTranslate[0]);
                        YDApiClient.INSTANCE.getModelManager().getSettingModel().setShowTranslation(autoTranslate[0], true);
                        break;
                    case 3:
                        ActivityDispatcher.gotoTranslatorSetting(TranslationSettingActivity.this, RadioListActivity.RADIO_TYPE.TYPE_TRANSLATOR_SETTING);
                        break;
                }
            }
        });
        setTranslateLanguage();
        setTranslator();
    }
    /**
     * Shows the selected translator's name in group 3 by scanning the supported (code, name) pairs
     * for the first whose code equals the saved translator code; if none matches, the row keeps
     * its previous text.
     */
    private void setTranslator() {
        if(!Utils.isAppInternalEdition(this))
            return ;
        List<Pair<Integer, String>> translators = YDApiClient.INSTANCE.getModelManager().getSettingModel().getSupportTranslators();
        int translatorCode = YDApiClient.INSTANCE.getModelManager().getSettingModel().getTranslatorCode();
        for(int i = 0; i < translators.size(); i++){
            Pair<Integer, String> pair = translators.get(i);
            // pair.first is unboxed to int here, so codes are compared by value rather than by
            // reference.
            if(pair.first == translatorCode){
               groups.get(3).getTextItem(0).setText(pair.second);
               break;
            }

        }

    }

    private void setDisplayEffect(boolean displayEffect) {
        YDApiClient.INSTANCE.getModelManager().getSettingModel().setTranslationDisplayEffect(displayEffect);
    }

    /**
     * Converts the saved target language code to its display text and puts it in group 0's first
     * text item.
     */
    private void setTranslateLanguage() {
        String languageCode = YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode();
        String text = YDTranslateModel.getLanguageCodeText(languageCode);
        groups.get(0).getTextItem(0).setText(text);
    }

    /**
     * Fills the preview header. The sample greeting follows the target language index: 0 English,
     * 1 Japanese, 2 simplified Chinese, 3 traditional Chinese. Any other index keeps the English
     * text set before the switch. The button images then follow showTranslationOnly.
     */
    private void setTranslateEffectText(View head) {
        String languageCode = YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode();
        int index = YDTranslateModel.getLanguageCodeIndex(languageCode);
        boolean showOnlyTranslation = YDApiClient.INSTANCE.getModelManager().getSettingModel().showTranslationOnly();
        TextView left = (TextView) head.findViewById(R.id.tv_translation_left);
        TextView right = (TextView) head.findViewById(R.id.tv_translation_left);
        String text = LanguageUtil.getString(R.string.hello_in_english);
        switch (index) {
            case 0:
                text = LanguageUtil.getString(R.string.hello_in_english);
                break;
            case 1:
                text = LanguageUtil.getString(R.string.hello_in_japanese);
                break;
            case 2:
                text = LanguageUtil.getString(R.string.hello_in_chinese);
                break;
            case 3:
                text = LanguageUtil.getString(R.string.hello_in_chiese_traditional);
                break;

        }
        left.setText(text);
        right.setText(text);
        if (showOnlyTranslation) {
            ((ImageButton) head.findViewById(R.id.ib_only_translation)).setImageResource(R.drawable.a_04_001_02);
            ((ImageButton) head.findViewById(R.id.ib_with_orig)).setImageResource(R.drawable.a_04_001_01);
        } else {
            ((ImageButton) head.findViewById(R.id.ib_with_orig)).setImageResource(R.drawable.a_04_001_02);
            ((ImageButton) head.findViewById(R.id.ib_only_translation)).setImageResource(R.drawable.a_04_001_01);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter must already exist, so loadDataAndBindListeners has to have run first; group
        // 1's existing header is refreshed in place rather than inflated again.
        setTranslateEffectText(adapter.getHeaderView(1));
        setTranslateLanguage();
        setTranslator();
        // The text items were changed directly, so every row is rebound to show them.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }
}
