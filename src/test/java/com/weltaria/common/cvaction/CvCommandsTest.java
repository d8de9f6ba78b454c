/*
 * Runs the CV commands against screens opened by cvId: selectitem lists and where a choice goes,
 * sort, moving between screens with the helper stack, post and reload, cvadd and cell-click
 * results, named timers, watches and view commands. Commands are fired on a view with run, and
 * results that need the server are awaited with until. items() turns the latest dialog's list into
 * one "a;b;" string, so a list can be checked in a single assertion.
 */
package com.weltaria.common.cvaction;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.MapComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CvCommandsTest extends CvTestBase {

    /**
     * Each item's toString gets a trailing ';', so an empty list gives an empty string.
     */
    static String items() {
        ListAdapter a = dlg().getListView().getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            s.append(a.getItem(i)).append(';');
        }
        return s.toString();
    }

    @Test
    public void selectItem() throws Exception {
        start(100);
        // named list (DROPDOWNSQL_CITIES): item_value preselects, the label goes to the view itself
        ((View) v(R.id.city)).performClick();
        assertEquals("北京;上海;广州;", items());
        // Index 1 comes up checked, taken from the view's item_value tag.
        assertEquals(1, dlg().getListView().getCheckedItemPosition());
        // Choosing index 2 writes its label into the view and keeps the whole row as CITY_ROW. It
        // also writes the row's CODE back into item_value for the next preselection.
        shadowOf(dlg()).clickOnItem(2);
        assertEquals("广州", text(R.id.city));
        assertEquals("GZ", ((Map<?, ?>) act.cvHelper.paramValues.get("CITY_ROW")).get("CODE"));
        assertEquals("GZ", CvViewUtil.getTagValue(((View) v(R.id.city)).getTag(), "item_value"));

        // With setvalue=1 the target gets the chosen key, 2 for B, rather than its label, and
        // clickTargetView then clicks the greet button.
        run(R.id.city, "cmd://selectitem/?itemlist={1=A,2=B}&setvalue=1&target=title&clickTargetView=btn_greet");
        shadowOf(dlg()).clickOnItem(1);
        assertEquals("2", text(R.id.title));
        assertEquals("你好，Alice", msg());
        // needtrim trims each entry and drops the blank one; a bare name such as COLORS is looked
        // up in the screen data.
        run(R.id.title, "cmd://selectitem/?itemlist={ A , ,B}&needtrim=1");
        assertEquals("A;B;", items());
        run(R.id.title, "cmd://selectitem/?itemlist={A,B}");
        assertEquals("A;B;", items());
        run(R.id.title, "cmd://selectitem/?itemlist=COLORS");
        assertEquals("red;blue;", items());

        int shown = ShadowDialog.getShownDialogs().size();
        // An empty list shows emptyHint as a toast and opens no dialog.
        run(R.id.title, "cmd://selectitem/?itemlist=NONE&emptyHint=没有选项");
        assertEquals("没有选项", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // icon lists: inline "v=Text:icon" and a result map, rows on the default background
        run(R.id.title, "cmd://selectitem/?itemlist={1=A:0x7f0201ff,2=B:res://drawable/list_item_bg}&imagefield=ICON");
        CvActionHandler.ListItem row = (CvActionHandler.ListItem) dlg().getListView().getAdapter().getItem(0);
        assertEquals("A", row.label);
        assertEquals("1", row.value);
        assertEquals(R.drawable.list_item_bg, row.iconResId);
        // Each row cell holds its label in the second child, and without setvalue a click writes
        // that label into the view.
        run(R.id.title, "cmd://selectitem/?itemlist=SIZES&imagefield=ICON");
        ListView list = dlg().getListView();
        ViewGroup cell = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals(0x7f0201ff, shadowOf(cell.getBackground()).getCreatedFromResId());
        assertEquals("small", ((TextView) cell.getChildAt(1)).getText().toString());
        shadowOf(dlg()).clickOnItem(0);
        assertEquals("small", text(R.id.title));
    }

    @Test
    public void sortReordersTheListInPlace() throws Exception {
        start(100);
        ListView list = v(R.id.ITEMS);
        ((View) v(R.id.btn_sort)).performClick();
        String order = "";
        for (int i = 0; i < 3; i++) {
            order += ((Map<?, ?>) list.getAdapter().getItem(i)).get("PRICE") + ";";
        }
        // The sort button orders ITEMS by PRICE as numbers, giving 9;12;100 where string order
        // would give 100;12;9, and it opens no dialog.
        assertEquals("9;12;100;", order);
        assertNull(dlg());
        run(R.id.title, "cmd://sort/?list=ITEMS&field=PRICE&order=desc");
        assertEquals("ink", ((Map<?, ?>) list.getAdapter().getItem(0)).get("NAME"));
        // A list that lives only in the screen data, DataBand_COLORS, is reordered in place there.
        run(R.id.title, "cmd://sort/?list=COLORS&field=TEXT&order=asc");
        assertEquals("blue", ((Map<?, ?>) ((List<?>) act.cvHelper.getData().get("DataBand_COLORS")).get(0)).get("TEXT"));
        // equal numbers compare as equal, so longer lists sort too
        List<Map<String, Object>> big = new ArrayList<>();
        // i*7%3 equals i%3, so the 40 values are 14 zeros, 13 ones and 13 twos. With both flags
        // false, the twos must come first and the zeros last.
        for (int i = 0; i < 40; i++) {
            big.add(new HashMap<>(Map.of("P", "" + i * 7 % 3)));
        }
        MapComparator.sort(big, "P", false, false);
        assertEquals("2", big.get(0).get("P"));
        assertEquals("0", big.get(39).get("P"));
    }

    @Test
    public void postReturnReloadAndHistory() throws Exception {
        start(100);
        ((EditText) v(R.id.name)).setText("Zed");
        ((View) v(R.id.btn_details)).performClick();
        // The details button keeps the current helper on cvHelperStack and loads screen 101.
        assertEquals(1, act.cvHelperStack.size());
        until(() -> text(R.id.title).equals("详情"));
        assertEquals("Bob", text(R.id.name));
        ListView items = v(R.id.ITEMS);
        assertEquals(0, items.getAdapter().getCount()); // 101 has no ITEMS
        ((View) v(R.id.btn_back)).performClick();
        // Back pops the stack and restores screen 100 as it was: three rows, and the edited name
        // instead of the loaded one.
        assertEquals(100, act.cvHelper.cvId);
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("订单", text(R.id.title));
        assertEquals("Zed", text(R.id.name));
        // After cvpost to 101 with itemId 7 and then clearhistory, the stack is empty and return
        // finishes the activity.
        run(R.id.title, "cmd://cvpost/?cvId=101&itemId=7");
        run(R.id.title, "cmd://clearhistory/");
        assertTrue(act.cvHelperStack.isEmpty());
        assertEquals(7, act.cvHelper.itemId);
        run(R.id.title, "cmd://return/");
        assertTrue(act.isFinishing());
    }

    @Test
    public void postFieldsAndReloadGoToTheServer() throws Exception {
        start(102);
        // A nanoTime value cannot already be on the server, so the wait ends only when a later
        // load returns the saved name. The save pushes nothing onto the stack.
        String name = "N" + System.nanoTime();
        ((EditText) v(R.id.name)).setText(name);
        ((View) v(R.id.btn_save)).performClick();
        assertEquals(name, act.cvHelper.postFields.get("NAME"));
        until(() -> name.equals(act.cvHelper.mainValues.get("NAME")));
        assertTrue(act.cvHelperStack.isEmpty());
        // The addparam pairs stay in extraParams after a=1, and the reload's main values then hold
        // a as 1.
        run(R.id.title, "cmd://reload/?extraParams=a=1&addparam=x&addparam=y&refresh=1");
        assertEquals("a=1&addparam=x&addparam=y", act.cvHelper.extraParams);
        until(() -> "1".equals(act.cvHelper.mainValues.get("a")));
        // another load changes 102 on the server; refresh drops this load's cache entry first
        String note = "T" + System.nanoTime();
        // This cvadd posts NOTE for screen 102 and keeps its own result under X; the refresh then
        // reloads 102 and shows the new NOTE.
        run(R.id.title, "cmd://cvadd/?cvId=102&targetMapName=X&postfields=NOTE=" + note);
        until(() -> act.cvHelper.mainValues.containsKey("X"));
        run(R.id.title, "cmd://refresh/");
        until(() -> note.equals(act.cvHelper.mainValues.get("NOTE")));
    }

    @Test
    public void cvAddAndCellClickStoreAnotherCv() throws Exception {
        start(100);
        Map<String, Object> main = act.cvHelper.mainValues;
        // Without targetMapName the result goes under CV_ADD_MAP_ plus the cvId, and
        // clickTargetView clicks the greet button too.
        run(R.id.title, "cmd://cvadd/?cvId=101&clickTargetView=btn_greet");
        until(() -> main.containsKey("CV_ADD_MAP_101"));
        assertEquals("Bob", ((Map<?, ?>) main.get("CV_ADD_MAP_101")).get("NAME"));
        assertEquals("你好，Alice", msg());
        run(R.id.title, "cmd://cvadd/?cvId=101&targetMapName=X");
        // cvcellclick keeps its result under CellClick_Res, which here holds this screen's title.
        run(R.id.title, "cmd://cvcellclick/?itemId=3");
        until(() -> main.containsKey("X") && main.containsKey("CellClick_Res"));
        assertEquals("订单", ((Map<?, ?>) main.get("CellClick_Res")).get("TITLE"));
        // the stand-in stores what a load sends: the cell click's ctAction, none from a cvadd
        assertEquals("CellClick", ((Map<?, ?>) main.get("CellClick_Res")).get("ctAction"));
        assertFalse(((Map<?, ?>) main.get("X")).containsKey("ctAction"));
        // An unknown cvId ends in an error dialog.
        run(R.id.title, "cmd://cvadd/?cvId=999");
        until(() -> "错误".equals(shadowOf(dlg()).getTitle()));
    }

    @Test
    public void timersClickTheirTargetUntilStopped() throws Exception {
        start(100);
        act.cvHelper.mainValues.put("TICKS", "");
        ((View) v(R.id.title)).setTag("[ACTION=cmd://setmainvalue/?name=TICKS&value=${TICKS}x]");
        run(R.id.name, "cmd://addthread/?name=poll&delay=100&clickTargetView=title");
        // Reusing the name adds no second task.
        run(R.id.name, "cmd://addthread/?name=poll&delay=5&clickTargetView=title");
        assertEquals(1, h.timerTasks.size());
        tick("x");
        // The view that ran addthread gains a poll_CURTICK parameter.
        assertTrue(CvViewUtil.viewParams(v(R.id.name)).containsKey("poll_CURTICK"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("xx", act.cvHelper.mainValues.get("TICKS"));
        // No tick lands while the activity is paused: the task stays listed, and after resume one
        // tick takes TICKS from two to three.
        ctl.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("poll", h.timerTasks.get(0).name);
        ctl.resume();
        tick("xxx");
        // After stopthread by name, no tick lands in 300 ms. A new task is then the only one, and
        // all=1 empties the list.
        run(R.id.name, "cmd://stopthread/?name=poll");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("xxx", act.cvHelper.mainValues.get("TICKS"));
        run(R.id.name, "cmd://addthread/?name=p2&delay=100&clickTargetView=title");
        assertEquals("p2", h.timerTasks.get(0).name);
        assertEquals(1, h.timerTasks.size());
        run(R.id.name, "cmd://stopthread/?all=1");
        assertTrue(h.timerTasks.isEmpty());
    }

    /**
     * join waits at most a second on the first task's thread, then idle runs what that thread
     * posted to the main looper before TICKS is read.
     */
    void tick(String ticks) throws Exception {
        h.timerTasks.get(0).thread.join(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ticks, act.cvHelper.mainValues.get("TICKS"));
    }

    @Test
    public void watchAndViewCommands() throws Exception {
        start(100);
        CvHelper cv = act.cvHelper;
        int shown = ShadowDialog.getShownDialogs().size();
        // watch stores an expression without running it. unexpr removes the clickview one, so the
        // refresh sets W but shows no greeting dialog.
        run(R.id.title, "cmd://watch/?expr=cmd://clickview/?id=btn_greet");
        run(R.id.title, "cmd://watch/?expr=cmd://setgparamoval/?name=W");
        run(R.id.title, "cmd://watch/?unexpr=cmd://clickview/?id=btn_greet");
        assertFalse(UserApp.curApp().getGParamMap().containsKey("W"));
        run(R.id.title, "cmd://refresh/");
        until(() -> UserApp.curApp().getGParamMap().containsKey("W"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        cv.mainValues.put("TITLE", "新");
        // refreshview rebinds the views from the current main values.
        run(R.id.name, "cmd://refreshview/");
        assertEquals("新", text(R.id.title));
        // setview sets the text, hides the view with visible=0 and replaces its action; a click on
        // the hidden view still runs that action.
        run(R.id.name, "cmd://setview/?id=title&value=V&visible=0&action=cmd://clickview/?id=btn_greet");
        assertEquals("V", text(R.id.title));
        assertEquals(View.GONE, ((View) v(R.id.title)).getVisibility());
        ((View) v(R.id.title)).performClick();
        assertEquals("你好，Alice", msg());
        run(R.id.title, "cmd://focusview/?id=name");
        assertTrue(((View) v(R.id.name)).hasFocus());
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v(R.id.name), 0);
        // hidekeyboard closes the soft input shown on the field.
        run(R.id.title, "cmd://hidekeyboard/?id=name");
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The four set*oval commands store ${NAME} unresolved, while setshareprefvalue resolves
        // it.
        for (String k : new String[] {"map", "main", "param", "gparam"}) {
            run(R.id.title, "cmd://set" + k + "oval/?name=O&value=${NAME}");
        }
        for (Map<String, Object> m : new Map[] {CvViewUtil.viewParams(v(R.id.title)), cv.mainValues,
                cv.paramValues, UserApp.curApp().getGParamMap()}) {
            assertEquals("${NAME}", m.get("O"));
        }
        run(R.id.title, "cmd://setshareprefvalue/?name=SP&value=${NAME}");
        assertEquals("Alice", UserApp.curApp().getSharePrefParamValue("SP", ""));

        run(R.id.title, "http://127.0.0.1:18765/help");
        assertEquals("http://127.0.0.1:18765/help", shadowOf(act).getNextStartedActivity().getDataString());
        run(R.id.title, "cmd://nothing/");
        assertEquals("URL执行出错", shadowOf(dlg()).getTitle());
    }
}
