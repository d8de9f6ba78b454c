/*
 * Robolectric tests of PaySqliteHelper that insert "gem" orders and follow them through status
 * updates. steps joins three query results (pending by product, server-completed pending,
 * unfinished) into one string such as "[o1][o1][]", so each assertion checks all three lists at
 * once. The first test also backs up the database and compares the bytes; the second uses a helper
 * on its own file.
 */
package com.weltaria.ad;

import static com.weltaria.ad.PaySqliteHelper.PayStatus.*;
import static org.junit.Assert.*;

import android.os.Environment;
import com.weltaria.common.UserApp;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaySqliteHelperTest {
	static PaySqliteHelper insert(PaySqliteHelper db, String... nums) {
		for (String n : nums) {
			PayRecord r = new PayRecord();
			r.orderNum = n; r.pltOrderNum = ""; r.productId = "gem"; r.productDesc = "10 gems";
			db.insert(r);
		}
		return db;
	}

	static String n(List<PayRecord> l) { return l.stream().map(r -> r.orderNum).collect(Collectors.joining(",", "[", "]")); }

	static String steps(PaySqliteHelper db) {
		return n(db.queryPendingByProductId("gem")) + n(db.queryServerCompletedPending()) + n(db.queryUnfinishedOrders());
	}

	@Test
	public void orderGoesPendingServerSuccessFinished() throws Exception {
		UserApp app = UserApp.curApp();
		PaySqliteHelper db = insert(PaySqliteHelper.getInstance(app), "o1", "o2");
		assertEquals("[o1,o2][][o1,o2]", steps(db));
		assertTrue(db.updateStatus("o1", PAYSUCCESS, "paid", "P1"));
		assertTrue(db.updateStatus("o2", PAYFAIL));
		// After PAYSUCCESS, o1 stays pending for its product and becomes server-completed but is
		// no longer unfinished; PAYFAIL takes o2 out of all three lists.
		assertEquals("[o1][o1][]", steps(db));
		assertTrue(db.updateStatus("o1", PAYOVER, "", "P2"));
		assertEquals("[][][]", steps(db));
		PayRecord r = db.queryByOrderNum("o1").get(0);
		// The later PAYOVER update with P2 kept pltOrderNum P1 and statusMsg "paid" from the
		// PAYSUCCESS update.
		assertEquals("P1 paid", r.pltOrderNum + " " + r.statusMsg);
		// An unknown order number makes updateStatus return false.
		assertFalse(db.updateStatus("o9", PAYOVER));

		PaySqliteHelper.backupDatabase(app);
		File out = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DobestPay.db");
		// The backup must be a byte-for-byte copy placed in the app's external Downloads files
		// directory.
		assertArrayEquals(Files.readAllBytes(app.getDatabasePath("DobestPay.db").toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void helperOnItsOwnFileUpdatesItsOwnOrders() {
		PaySqliteHelper db = insert(new PaySqliteHelper(UserApp.curApp(), "other.db", null, 2), "o3");
		assertTrue(db.updateStatus("o3", PAYOVER));
		assertEquals("[][][]", steps(db));
	}
}
