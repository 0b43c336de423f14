/*
 * Builds three tabs (Windows, Mac OS and Linux), each a scrolled SecinspPanel made from the same
 * body text and the support loaded by name. The panel shows them in a modal dialog and reports
 * whether OK was accepted. The overridden setSelectedIndex fires a vetoable change, and the
 * listener added in installComponents vetoes it while the current tab's input is invalid. toString
 * joins each tab panel's text with semicolons.
 */
package com.cisco.csdm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class secinsp extends JPanel
{
    //GLOBAL   VARIABLES

    static final String SIG_MS = "";
    static final String SIG_MAC = "(Mac)";
    static final String SIG_LINUX = "(Linux)";
    private static final String TITLE_MS = "Windows";
    private static final String TITLE_MAC = "Mac OS";
    private static final String TITLE_LINUX = "Linux";
    private boolean ok;
    private JDialog dialog;
    private JTabbedPane tabbedPane = new JTabbedPane() {

	// When a listener vetoes, this returns early and the old tab stays selected. No event is fired
	// while nothing is selected (index -1), so the first tab added is always accepted.
	public void setSelectedIndex(int index) {
	    // Prevent the tab from being changed when the result is not
	    // valid
	    int oldIndex = getSelectedIndex();
	    if (oldIndex != -1) {
		try {
		    fireVetoableChange("setSelectedIndex",
				       new Integer(oldIndex), new Integer(index));
		} catch (PropertyVetoException e) {
		    return;
		}
	    }
	    super.setSelectedIndex(index);
	}
    };

    public secinsp(String body, String name)
    {
	OESISSupport support = OESISSupport.loadInspectorSupport(name);
	//Init   components
	installComponents(body, support);
    }

    /**
     * The modal dialog blocks here until OK or Cancel hides it. The method returns true only after
     * OK passed validation; Cancel or closing the window leaves ok false.
     */
    public boolean showDialog(Component parent) {
	ok = false;
	Frame frame = null;
	if (parent instanceof Frame) {
	    frame = (Frame)parent;
	} else {
	    frame = (Frame)
		SwingUtilities.getAncestorOfClass(Frame.class, parent);
	}
	dialog = new JDialog(frame, true);
	dialog.getContentPane().setLayout(new BorderLayout());
	dialog.getContentPane().add(this);
	dialog.pack();
	dialog.setTitle("Advanced Endpoint Assessment");
	// This runs after pack, so the fixed 900x800 size replaces the packed size.
	dialog.setSize(new Dimension(900, 800));
	//Center   window
	Util.centerMe(dialog);
	dialog.setVisible(true);
	dialog.dispose();
	return ok;
    }

    /**
     * Panels are joined in tab order, e.g. tab texts "a", "b", "c" give "a;b;c". Tab children that
     * are not scroll panes are skipped.
     */
    public String toString() {
	Component comps[] = tabbedPane.getComponents();
	String out = "";

	for (int i = 0; i < comps.length; i++) {
	    if (out.length() != 0) {
		out += ';';
	    }
	    if (comps[i] instanceof JScrollPane) {
		JScrollPane scrollPane = (JScrollPane) comps[i];
		Component panel =
		    scrollPane.getViewport().getView();
		out += panel.toString();
	    }
	}
	return out;
    }
    
    private void installComponents(String body, OESISSupport support) {
	SecinspPanel windowsPanel = new SecinspPanel("", SIG_MS, body, support);
	SecinspPanel macPanel = new SecinspPanel(".mac", SIG_MAC,
						 body, support);
	SecinspPanel linuxPanel = new SecinspPanel(".linux", SIG_LINUX, body,
		support);

	tabbedPane.add(TITLE_MS, new JScrollPane(windowsPanel));
	tabbedPane.add(TITLE_MAC, new JScrollPane(macPanel));
	tabbedPane.add(TITLE_LINUX, new JScrollPane(linuxPanel));
	
	JButton okButton = new JButton("OK");
	JButton canButton = new JButton("Cancel");
	setLayout(new BorderLayout());
	add(tabbedPane);
	add(Util.makeOkCancel(okButton, canButton),
	    BorderLayout.PAGE_END);
	tabbedPane.addVetoableChangeListener(new VetoableChangeListener() {
	    public void vetoableChange(PropertyChangeEvent e)
		throws PropertyVetoException
	    {
		// Other properties and reselecting the current tab pass without a check; any other tab
		// change needs valid input on the tab being left.
		if (!"setSelectedIndex".equals(e.getPropertyName())) {
		    return;
		}
		if (((Integer) e.getNewValue()).intValue()
		    == tabbedPane.getSelectedIndex())
		{
		    return;
		}
		if (!isUserInputValid()) {
		    throw (new PropertyVetoException(e.getPropertyName(), e));
		}
	    }
	});
	okButton.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		if (isUserInputValid()) {
		    ok = true;
		    dialog.setVisible(false);
		}
	    }
	});
	canButton.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		dialog.setVisible(false);
	    }
	});
    }

    /**
     * Only the selected tab is checked. The casts rely on every tab being a JScrollPane that wraps
     * a SecinspPanel.
     */
    private boolean isUserInputValid() {
	JScrollPane scrollPane =
		(JScrollPane) tabbedPane.getSelectedComponent();
	    SecinspPanel panel =
		(SecinspPanel) scrollPane.getViewport().getView();
	    return panel.isUserInputValid();
    }
}
