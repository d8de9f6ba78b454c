/*
 * Opens CV screens by cvId through the CvTestBase helpers and checks bound values, click
 * throttling, the confirm, tip, login, required-field and condition gates, and the set commands
 * that resolve placeholders. It also checks that a refresh shows new server data. The last test
 * pins the parsing rules of CmdParams, resolveText, parseParams, checkRequiredFields and
 * ConditionChecker with traced inputs.
 */
package com.weltaria.common.cvaction;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetUserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CvActivityTest extends CvTestBase {

    @Test
    public void valuesShowAndClicksRunOncePerDelay() throws Exception {
        start(100);
        assertEquals("订单", text(R.id.title));
        assertEquals("Alice", text(R.id.name));
        ListView list = v(R.id.ITEMS);
        assertEquals("pen  12", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        int shown = ShadowDialog.getShownDialogs().size();
        // A 60000 ms delay tag makes a quick second click add no dialog, so the count grows by
        // only one over both clicks.
        CvViewUtil.setTagValue(v(R.id.btn_greet), "CLICKDELAYTIME", "60000");
        ((TextView) v(R.id.btn_greet)).performClick();
        assertEquals("你好，Alice", msg());
        assertEquals("订单", shadowOf(dlg()).getTitle());
        ((TextView) v(R.id.btn_greet)).performClick();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // the editor action clicks edit_target_view
        ((EditText) v(R.id.name)).setText("Eve");
        ((EditText) v(R.id.name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The edited text appears, so the name is read from the field when the target runs.
        assertEquals("你好，Eve", msg());
    }

    @Test
    public void gatesStopTheAction() throws Exception {
        start(100);
        Map<String, Object> main = act.cvHelper.mainValues;
        // On cv_confirm the negative button drops the command and the positive button runs it;
        // cv_tip runs the command after its positive button.
        run(R.id.title, "cmd://setmainvalue/?cv_confirm=确定?&name=K&value=1");
        assertEquals("确定?", msg());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(main.get("K"));
        run(R.id.title, "cmd://setmainvalue/?cv_confirm=确定?&name=K&value=1");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", main.get("K"));
        run(R.id.title, "cmd://setmainvalue/?cv_tip=提示&name=T&value=2");
        assertEquals("提示", msg());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", main.get("T"));

        ((EditText) v(R.id.name)).setText("");
        ((TextView) v(R.id.btn_save)).performClick();
        // The required-field check stops the save, and postFields staying null shows that nothing
        // was posted.
        assertEquals("请填写姓名的内容", ShadowToast.getTextOfLatestToast());
        assertNull(act.cvHelper.postFields);

        String login = "cmd://setmainvalue/?checkLogin=请先登录&name=L&value=1";
        run(R.id.title, login);
        assertEquals("请先登录", msg());
        assertNull(main.get("L"));
        NetUserApp.curApp().setIsLoggedIn(true);
        run(R.id.title, login);
        assertEquals("1", main.get("L"));

        // ${NAME} resolves to the loaded value, not to the field emptied above, so only the
        // condition that matches that value runs.
        run(R.id.title, "cmd://setmainvalue/?cv_execwhen=${NAME}==Bob&name=E&value=1");
        assertNull(main.get("E"));
        run(R.id.title, "cmd://setmainvalue/?cv_execwhen=${NAME}==Alice&name=E&value=1");
        assertEquals("1", main.get("E"));
    }

    @Test
    public void setValuesResolveAndRefreshReloads() throws Exception {
        start(102);
        CvHelper cv = act.cvHelper;
        // setparamvalue resolves at set time, while setmainoval keeps TPL raw. setgparamvalue then
        // resolves ${TPL} to ${VIEW[name]}, and that to the field's current text.
        run(R.id.title, "cmd://setparamvalue/?name=GREET&value=Hi ${NAME}");
        assertEquals("Hi Dan", cv.paramValues.get("GREET"));
        run(R.id.title, "cmd://setmainoval/?name=TPL&value=${VIEW[name]}");
        assertEquals("${VIEW[name]}", cv.mainValues.get("TPL"));
        ((EditText) v(R.id.name)).setText("Carol");
        run(R.id.title, "cmd://setgparamvalue/?name=G&value=${TPL}");
        assertEquals("Carol", UserApp.curApp().getGParamMap().get("G"));
        run(R.id.title, "cmd://alert/?msg=${GREET} ${G}");
        assertEquals("Hi Dan Carol", msg());
        // an unresolved placeholder runs nothing
        AlertDialog last = dlg();
        run(R.id.title, "cmd://alert/?msg=${NOPE}");
        assertSame(last, dlg());

        // A title that is unique per run means the wait can end only once the reload shows what
        // this request sent.
        String title = "T" + System.nanoTime();
        NetUserApp app = NetUserApp.curApp();
        app.getUrlData(app.getSystemUrl("CV") + "&cvId=102&TITLE=" + title);
        ((TextView) v(R.id.btn_refresh)).performClick();
        until(() -> text(R.id.title).equals(title));
    }

    @Test
    public void rules() throws Exception {
        String a = "cmd://x/?a=1&b=&c&itemId=5&a=2";
        // getParam returns the first of duplicate keys, an empty string for b= and for a bare c,
        // and null for id, which must not match the tail of itemId.
        assertEquals("1", CmdParams.getParam(a, "a"));
        assertEquals("", CmdParams.getParam(a, "b"));
        assertEquals("", CmdParams.getParam(a, "c"));
        assertNull(CmdParams.getParam(a, "id"));
        // getRemainder drops only the first occurrence with its trailing &, keeps the later a=2,
        // and returns the input unchanged when the key is absent.
        assertEquals("cmd://x/?b=&c&itemId=5&a=2", CmdParams.getRemainder(a, "a"));
        assertEquals("cmd://x/?a=1&b=&c&a=2", CmdParams.getRemainder(a, "itemId"));
        assertEquals(a, CmdParams.getRemainder(a, "z"));
        assertEquals(R.id.name, CmdParams.resolveId("res://id/name"));
        assertEquals(0, CmdParams.resolveId("res://id/nope") + CmdParams.resolveId("name"));

        start(100);
        CvHelper cv = act.cvHelper;
        Map<String, Object> extra = new HashMap<>();
        extra.put("NAME", "view");
        cv.paramValues.put("CITY", "param");
        UserApp.curApp().getGParamMap().put("G", "g");
        UserApp.curApp().userProps.put("U", "u");
        // The extra map wins over the screen's own NAME. CITY, TITLE, G and U come from param
        // values, screen values, the global map and user props, and ${X} stays literal.
        assertEquals("view param 订单 g u Alice ${X}",
                CvViewUtil.resolveText(act, "${NAME} ${CITY} ${TITLE} ${G} ${U} ${VIEW[name]} ${X}", cv, extra));
        // With the last flag true, one unresolved key makes the whole result null.
        assertNull(CvViewUtil.resolveText(act, "${TITLE}${X}", cv, extra, true));
        assertNull(CvViewUtil.resolveText(act, null, cv, extra));

        Map<String, Object> dest = new HashMap<>();
        // a=NAME looks NAME up, b:lit takes the text, and VIEW[...] reads a field; d and e keep
        // their right side, and the empty entry is skipped. The TreeMap orders the keys for the
        // string.
        assertSame(dest, h.parseParams(dest, "a=NAME,b:lit,c=VIEW[name],d=x=y,,e=1"));
        assertEquals("{a=Alice, b=lit, c=Alice, d=x=y, e=1}", new java.util.TreeMap<>(dest).toString());

        ((EditText) v(R.id.name)).setText("");
        // With the field empty, a plain label and a [NOTNULL] label are wrapped in the standard
        // message, while [NOTNULL_MSG] shows its text as given.
        String[][] checks = {{"name=姓名", "请填写姓名的内容"}, {"title=x,name=[NOTNULL]名字", "请填写名字的内容"},
                {"name=[NOTNULL_MSG]请输入", "请输入"}};
        for (String[] c : checks) {
            assertFalse(h.checkRequiredFields(c[0]));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // An unknown tag, a null spec and a filled field all pass.
        assertTrue(h.checkRequiredFields("name=[OTHER]x") && h.checkRequiredFields(null)
                && h.checkRequiredFields("title=标题"));

        // Numbers compare as numbers, so 9<12 holds although "9" sorts after "12" as text. Other
        // text compares by string order, || joins alternatives, non-blank text is true, and
        // resolveExpr turns %26%26 into &&.
        assertTrue(ConditionChecker.check("9<12") && ConditionChecker.check("1.0==1")
                && ConditionChecker.check("abc<abd") && ConditionChecker.check(" x ")
                && ConditionChecker.check("1==2||b>=a") && ConditionChecker.check(CvViewUtil.resolveExpr("1!=2%26%262<=2")));
        // One failing side of && fails the whole expression, and empty text, 0 and a!=a are false.
        assertFalse(ConditionChecker.check("12>9 && a==b") || ConditionChecker.check("")
                || ConditionChecker.check("0") || ConditionChecker.check("a!=a"));
    }
}
