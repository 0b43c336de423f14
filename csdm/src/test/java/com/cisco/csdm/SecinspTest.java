/*
 * Builds a secinsp_4_6_3_1 dialog from a semicolon-separated body, with Windows keys unsuffixed
 * and Mac and Linux keys ending in .mac and .linux, and checks that toString returns it unchanged.
 * It then drives the Swing dialogs: adding and deleting products, adding firewall rules, and
 * refusing bad input with an Error box. Clicks that open a modal dialog are sent with invokeLater
 * so that the test thread can poll for the window; every other click waits on the event thread. A
 * display is needed.
 */
package com.cisco.csdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Advanced Endpoint Assessment dialog, as the device manager opens it (under a display). */
public class SecinspTest {
	/**
	 * A list is numbered as key, key.1, key.2; a product is "name|version"; a firewall rule is one
	 * CSV line of fields.
	 */
	private static final String WINDOWS = "av_enforce=1;av_count=2;av_vendor=1003;av_product=Microsoft Security Essentials|1.x;"
			+ "av_vendor.1=1001;av_product.1=Norton AntiVirus|16.x;av_fsprotect=1;av_defupdate=1;av_defupdate_days=5;"
			+ "pf_enforce=1;pf_count=1;pf_vendor=2001;pf_product=Microsoft Windows Firewall|XP SP2+;pf_action=Force Enable;"
			+ "pf_rule0=ALLOW,Application,Outlook,C:\\Program Files\\Outlook.exe;pf_rule1=BLOCK,Port,TCP,23,;"
			+ "as_enforce=1;as_count=1;as_vendor=3001;as_product=Windows Defender|1.x;as_defupdate=0";
	private static final String MAC = "av_enforce.mac=1;av_count.mac=1;av_vendor.mac=1005;av_product.mac=Norton AntiVirus (Mac)|11.x;"
			+ "av_fsprotect.mac=0;av_defupdate.mac=0;pf_enforce.mac=1;pf_count.mac=1;pf_vendor.mac=2003;"
			+ "pf_product.mac=Mac OS X Builtin Firewall (Mac)|10.5+;pf_action.mac=Force Disable;as_enforce.mac=0;as_count.mac=0";
	private static final String LINUX = "av_enforce.linux=1;av_count.linux=1;av_vendor.linux=1007;av_product.linux=ClamAV (Linux)|0.9x;"
			+ "av_defupdate.linux=1;av_defupdate_days.linux=7;pf_enforce.linux=1;pf_count.linux=1;pf_vendor.linux=2004;"
			+ "pf_product.linux=IPTables (Linux)|1.x;pf_action.linux=None;pf_rule0.linux=ALLOW,Port,UDP,53,;"
			+ "as_enforce.linux=1;as_count.linux=1;as_vendor.linux=3005;as_product.linux=rkhunter (Linux)|1.x;"
			+ "as_defupdate.linux=1;as_defupdate_days.linux=30";
	/**
	 * The parts are joined in the order toString writes them, so the round trip can be compared as
	 * one string.
	 */
	private static final String BODY = WINDOWS + ";" + MAC + ";" + LINUX;

	private final secinsp dialog = new secinsp_4_6_3_1(BODY);
	private final SecinspPanel windows = panel(dialog, 0);

	private static SecinspPanel panel(secinsp dialog, int tab) {
		JTabbedPane tabs = (JTabbedPane) dialog.getComponent(0);
		// Each tab is a scroll pane whose view is the panel.
		return (SecinspPanel) ((JScrollPane) tabs.getComponentAt(tab)).getViewport().getView();
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	// The dialog with the title, once it shows
	private static JDialog showing(String title) throws Exception {
		// 200 polls of 50 ms, about ten seconds, before giving up.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	private static List<Component> all(Container c) {
		List<Component> list = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container) {
				list.addAll(all((Container) child));
			}
		}
		return list;
	}

	private static <T> T first(Container c, Class<T> type, int skip) {
		for (Component child : all(c)) {
			// skip counts down over matches in the depth-first order of all, so 0 gives the first
			// match and 2 the third.
			if (type.isInstance(child) && skip-- == 0) {
				return type.cast(child);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static AbstractButton button(Container c, String text) {
		for (Component child : all(c)) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
		}
		throw new AssertionError("no button " + text);
	}

	// Clicks OK on the modal message box that says why the input is refused
	private static void closeError() throws Exception {
		// Callers must have sent the click with invokeLater; an invokeAndWait click would block on
		// the modal box this waits for.
		final JDialog error = showing("Error");
		onEdt(() -> button(error, "OK").doClick());
	}

	@Test
	public void bodyLoadsForEachOsAndComesBack() {
		assertEquals(BODY, dialog.toString());
	}

	@Test
	public void addOffersThisOsProductsNotInTheTableAndDeleteTakesThemOut() throws Exception {
		// invokeLater, because the Add Products dialog is modal and would block the test thread.
		SwingUtilities.invokeLater(() -> button(windows, "Add...").doClick()); // the AntiVirus one
		JDialog add = showing("Add Products");
		final JTable offered = first(add, JTable.class, 0);
		List<String> products = new ArrayList<String>();
		for (int i = 0; i < offered.getRowCount(); i++) {
			products.add(offered.getValueAt(i, 1).toString());
		}
		// Only products missing from the table are offered, so the two products listed under
		// av_vendor are not here.
		assertEquals("[AVG Anti-Virus 8.x, McAfee VirusScan Enterprise 8.5, McAfee VirusScan Enterprise 8.x]", products.toString());
		onEdt(() -> offered.setRowSelectionInterval(0, 0));
		onEdt(() -> button(add, "OK").doClick());
		// An empty task on the event thread lets the events queued by OK finish before the body is
		// read.
		onEdt(() -> { });
		// The new product goes first, and the two listed before it move to .1 and .2, with
		// av_count raised from 2 to 3.
		assertEquals(BODY.replace("av_count=2;", "av_count=3;av_vendor=1004;av_product=AVG Anti-Virus|8.x;")
				.replace("av_vendor=1003;av_product=", "av_vendor.1=1003;av_product.1=")
				.replace("av_vendor.1=1001;av_product.1=", "av_vendor.2=1001;av_product.2="), dialog.toString());

		onEdt(() -> {
			((JTable) windows.avTable).setRowSelectionInterval(0, 0);
			button(windows, "Delete").doClick();
		});
		assertEquals(BODY, dialog.toString());
	}

	@Test
	public void okRefusesDaysLeftEmptyOrZero() throws Exception {
		final AtomicReference<Boolean> ok = new AtomicReference<Boolean>();
		SwingUtilities.invokeLater(() -> ok.set(dialog.showDialog(null)));
		final JDialog shown = showing("Advanced Endpoint Assessment");
		// Both an empty field and "0" bring up the Error box, and the dialog stays open.
		for (final String days : new String[] { "", "0" }) {
			onEdt(() -> windows.avVDeftext.setText(days));
			SwingUtilities.invokeLater(() -> button(shown, "OK").doClick());
			closeError();
			assertTrue(shown.isShowing());
		}
		onEdt(() -> windows.avVDeftext.setText("9"));
		onEdt(() -> button(shown, "OK").doClick());
		onEdt(() -> { });
		assertEquals(Boolean.TRUE, ok.get());
		assertTrue(dialog.toString().contains(";av_defupdate_days=9;"));
	}

	@Test
	public void ruleDialogRefusesABadPortThenAddsTheRule() throws Exception {
		SwingUtilities.invokeLater(() -> windows.pfRulesAdd.doClick());
		final JDialog rule = showing("Add Rule");
		// The third text field is the port.
		final JTextField port = first(rule, JTextField.class, 2);
		onEdt(() -> {
			first(rule, JComboBox.class, 0).setSelectedItem("BLOCK Port");
			port.setText("http");
		});
		// Once a port rule is chosen, the first field is disabled.
		assertFalse(first(rule, JTextField.class, 0).isEnabled());
		SwingUtilities.invokeLater(() -> button(rule, "OK").doClick());
		closeError();
		assertTrue(rule.isShowing());
		onEdt(() -> port.setText("8080"));
		onEdt(() -> button(rule, "OK").doClick());
		onEdt(() -> { });
		// No protocol was picked, so the rule reads Any, and its empty last field keeps the
		// trailing comma.
		assertEquals(BODY.replace("pf_rule1=BLOCK,Port,TCP,23,;", "pf_rule1=BLOCK,Port,TCP,23,;pf_rule2=BLOCK,Port,Any,8080,;"),
				dialog.toString());
	}

	@Test
	public void noSavedDataIsTheEmptyConfigurationWithTheFirewallControlsOff() {
		// No data and an empty body give the same configuration, with the rule button disabled.
		secinsp fresh = new secinsp_4_6_3_1(null);
		assertEquals(new secinsp_4_6_3_1("").toString(), fresh.toString());
		assertFalse(panel(fresh, 0).pfRulesAdd.isEnabled());
	}

	@Test
	public void productsTheDataLacksAreSkippedAndTheOldFirewallIdIsMapped() {
		// Norton 99.x and vendor 9999 are both skipped, leaving av_count=0 and av_enforce=0; "xP
		// SP2" comes back as "XP SP2+", and the missing pf_action becomes None.
		String body = "av_enforce=1;av_count=2;av_vendor=1001;av_product=Norton AntiVirus|99.x;av_vendor.1=9999;"
				+ "av_product.1=Unknown AV|1.x;pf_enforce=1;pf_count=1;pf_vendor=2001;pf_product=Microsoft Windows Firewall|xP SP2";
		assertTrue(new secinsp_4_6_3_1(body).toString().startsWith("av_enforce=0;av_count=0;pf_enforce=1;pf_count=1;"
				+ "pf_vendor=2001;pf_product=Microsoft Windows Firewall|XP SP2+;pf_action=None;as_enforce=0;as_count=0;"));
	}

	@Test
	public void firewallRuleFieldsSurviveCsv() {
		// The quotes and the comma force quoting, and the empty last field must survive.
		String[] fields = { "ALLOW", "Application", "say \"hi\", go", "C:\\a.exe", "" };
		assertArrayEquals(fields, CSVParser.parseLine(CSVParser.writeLine(fields)));
	}
}
