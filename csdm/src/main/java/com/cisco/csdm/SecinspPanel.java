/*
 * Builds a configuration panel with three product groups: antivirus, personal firewall and
 * antispyware. Each group is backed by a sortable ProductTable of vendor/product rows and has
 * options that are only enabled when a listed product supports them. Settings arrive as a
 * semicolon-separated key=value string whose keys carry a per-OS suffix; Data parses it and
 * populateWidgetsUsingInputString spreads it into the widgets, while toString gathers the enabled
 * widgets back into the same format. Table-model listeners call the adjust*Context methods so
 * controls follow the capabilities of the listed products. Firewall rules are kept twice, as CSV
 * strings in pfRulesList and as display rows in pfRulesModel, at matching indexes.
 */
package com.cisco.csdm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/* SecinspPanel implements UI components needed to configure OPSWAT based machine
 * inspection.
 */
class SecinspPanel extends JPanel {
  private static final String AV_FORCE_FS_PROTECTION = "Force File System Protection";
  private static final String AV_FORCE_DEF_UPDATE = "Force Virus Definitions Update";
  private static final String AS_FORCE_DEF_UPDATE = "Force Spyware Definitions Update" ;
  /**
   * Appended to a checkbox label when some, but not all, of the listed products report the
   * feature.
   */
  private static final String CAVEAT = " (Not all of the selected products support this feature)";

  /**
   * One table per product category; each one's model listener re-runs the matching adjust*Context
   * method whenever rows are added or removed.
   */
  ProductTable avTable;
  ProductTable pfTable;
  ProductTable asTable;

  JCheckBox avFScheckbox;
  JCheckBox avVDefcheckbox;
  JTextField avVDeftext;
  JLabel avVDeflabel1;
  JLabel avVDeflabel2;
  
  /* pfTable is used to add/delete products.
   * pfRulesTable lists the firewall rules.
   */
  
  JLabel pfCaveat = new JLabel("(Not all of the selected products support firewall rules)");
  
  /**
   * HTML markup makes the JLabel render the text bold and red; the label is only shown while a
   * firewall product that supports rules is listed.
   */
  private static final String PF_WARN = "<HTML><b><font COLOR=RED>"+
      "The action and rules remain effective on client device even after VPN session ends, please use them with discretion."+
      "</font></b></HTML>";
  
  JLabel pfWarning = new JLabel(PF_WARN);
  
  ComboField pfActionCombo;
  JButton pfRulesAdd;
  JButton pfRulesEdit;
  JButton pfRulesDel;
  FixedTableModel pfRulesModel;
  JTable pfRulesTable;
  /**
   * Holds the serialized CSV form of each rule, with index i matching row i of pfRulesModel; the
   * Edit and Delete handlers use the selected table row as an index into both, so they must always
   * change together.
   */
  ArrayList pfRulesList;

  JCheckBox  asSDefcheckbox;
  JTextField asSDeftext;
  JLabel asSDeflabel1;
  JLabel asSDeflabel2;  

  OESISSupport support;
  /**
   * Appended by Data to every attribute key it reads or writes, so a panel instance only sees the
   * keys for its own OS.
   */
  private String osSuffix;
  private String osSignature; // OS signature, used for filtering the product list according to the Hostscan OS
  static final String ALLOW = "ALLOW";
  static final String BLOCK = "BLOCK";

  /**
   * osData may be null, which leaves every table empty and every option at its default.
   */
  SecinspPanel(String osSuffix, String osSignature, String osData, OESISSupport support) {
    this.support = support;
    this.osSuffix = osSuffix;
    this.osSignature = osSignature;

    installComponents(osData);
    setPreferredSize(new Dimension(900, 800));
  }
  
  
  /**
   * The table listeners call adjust methods that use components created further down, which works
   * only because the tables stay empty until populateWidgetsUsingInputString runs near the end of
   * this method.
   */
  private void installComponents(String osData) {
    avTable = new AVProductTable(support, osSignature);
    avTable.getModel().addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        adjustAVContext();
      }
    });
    
    pfTable = new FWProductTable(support, osSignature);
    pfTable.getModel().addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        adjustPFContext();
      }
    });

    asTable = new ASProductTable(support, osSignature);
    asTable.getModel().addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        adjustASContext();
      }
    });
    
    avFScheckbox = new JCheckBox(AV_FORCE_FS_PROTECTION);
    avVDefcheckbox = new JCheckBox(AV_FORCE_DEF_UPDATE);
    avVDefcheckbox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        adjustAVContext();
      }
    });
    
    avVDeftext = new JTextField(4);
    avVDeftext.setPreferredSize(new Dimension(50, avVDeftext.getPreferredSize().height));
    avVDeftext.setMaximumSize(new Dimension(avVDeftext.getPreferredSize().width, avVDeftext.getPreferredSize().height));
    avVDeftext.setName(avVDefcheckbox.getText());
    
    avVDeflabel1 = new JLabel("if not updated in last");
    avVDeflabel2 = new JLabel("days");
        
    // Created with no items; adjustPFContext fills in the actions that the listed firewall
    // products support.
    pfActionCombo = new ComboField(new String[] {}, "", "");
    pfActionCombo.setLabels("Firewall Action: ", "");

    pfRulesAdd = new JButton("Add...");
    pfRulesAdd.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A null argument opens a blank rule; on OK the rule's CSV string and its display row are
        // appended at the same index.
        Dialog_FirewallRule d = new Dialog_FirewallRule(null);
        if (d.showDialog(pfRulesAdd, "Add Rule")) {
        	String s = d.toString();
        	String[] row = makeRow(s);
        	pfRulesList.add(s);
        	pfRulesModel.addRow(row);
        }
     }
    });
    pfRulesEdit = new JButton("Edit...");
    pfRulesEdit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
    	// A negative index means no row is selected, so there is nothing to edit.
    	int r = pfRulesTable.getSelectedRow();
    	if (r < 0) return;

    	Dialog_FirewallRule d = new Dialog_FirewallRule((String) pfRulesList.get(r));
        if (d.showDialog(pfRulesEdit, "Edit Rule")){
        	String s = d.toString();
        	String[] row = makeRow(s);
        	// Removing and re-inserting at index r in both the list and the model keeps the edited
        	// rule in its place and the two collections aligned.
        	pfRulesList.remove(r);
        	pfRulesList.add(r, s);
        	pfRulesModel.removeRow(r);
        	pfRulesModel.insertRow(r, row);
        }
      }
    });
    pfRulesDel = new JButton("Delete");
    pfRulesDel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each branch removes the rule from both collections and then tries to keep a selection;
        // with 3 rows, deleting row 2 selects the new last row 1, while deleting row 0 selects row
        // 0, which now holds the former row 1.
        int r = pfRulesTable.getSelectedRow();
        if(r < 0 ) return;
        //if only one row, delete it and unselect
        if ( pfRulesTable.getRowCount() == 1 ){
            pfRulesList.remove(r);
            pfRulesModel.removeRow(r);
        }else if ( ( pfRulesTable.getRowCount() - 1 ) == r  ){
            pfRulesList.remove(r);
            pfRulesModel.removeRow(r);
            //last row deleted, select the new last row
            pfRulesTable.setRowSelectionInterval(pfRulesTable.getRowCount()-1,pfRulesTable.getRowCount()-1);
        }else{
            //delete and then select next 
            pfRulesList.remove(r);
            pfRulesModel.removeRow(r);
            pfRulesTable.setRowSelectionInterval(r, r);            
        }
      }
    });
    // Must exist before populateWidgetsUsingInputString is called below, since that method appends
    // the stored rules to it.
    pfRulesList = new ArrayList();
    // Single "Rules" column; FixedTableModel makes cells read-only, so rules are changed only
    // through the Edit dialog.
    pfRulesModel = new FixedTableModel(0, 1, new String[] {"Rules"});
    pfRulesTable = new JTable(pfRulesModel);
    pfRulesTable.setRowSelectionAllowed(true);
    pfRulesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    
    asSDefcheckbox = new JCheckBox(AS_FORCE_DEF_UPDATE);
    asSDefcheckbox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
    	adjustASContext();
      }
    });
    
    asSDeftext = new JTextField(4);
    asSDeftext.setPreferredSize(new Dimension(50, asSDeftext.getPreferredSize().height));
    asSDeftext.setMaximumSize(new Dimension(asSDeftext.getPreferredSize().width, asSDeftext.getPreferredSize().height));
    asSDeftext.setName(asSDefcheckbox.getText());
    
    asSDeflabel1 = new JLabel("if not updated in last");
    asSDeflabel2 = new JLabel("days");
    
    // Without input data the tables remain empty and nothing fires the table listeners.
    if (null != osData) {
        populateWidgetsUsingInputString(osData);
    }

    // Called explicitly because the listeners fire only on model changes; this sets the initial
    // enabled state when no data was loaded and picks up checkbox selections restored by populate.
    adjustAVContext();
    adjustPFContext();
    adjustASContext();
    
    setLayout(new BorderLayout());
    add(Util.arrange(addConfigPanel(), 10, false));
  }
  /**
   * Data.get and check append osSuffix, so only keys for this panel's OS are read; a missing
   * boolean key reads as unchecked.
   */
  public void populateWidgetsUsingInputString(String data) {
	  Data d = new Data(data);
	  avTable.populateView(d);
	  avFScheckbox.setSelected(d.check("av_fsprotect"));
	  avVDefcheckbox.setSelected(d.check("av_defupdate"));
	  avVDeftext.setText(d.get("av_defupdate_days"));
	  
	  pfTable.populateView(d);
	  // Rebuilds the action combo's items from the newly loaded firewall products before the
	  // stored action is selected, since the selection can only land on an item that already
	  // exists.
	  adjustPFContext();
	  
	  if (d.get("pf_action") != null)
		  pfActionCombo.setSelectedItem(d.get("pf_action"));

	  String rule;
	  int i = 0;
	  // Reads pf_rule0, pf_rule1, … and stops at the first missing index, so with pf_rule0 and
	  // pf_rule2 present only pf_rule0 is loaded.
	  while ((rule = d.get("pf_rule"+i)) != null) {
		  pfRulesList.add(rule);
		  String[] row = makeRow(rule);
		  pfRulesModel.addRow(row);
		  i++;
	  }
	  asTable.populateView(d);
	  asSDefcheckbox.setSelected(d.check("as_defupdate"));
	  asSDeftext.setText(d.get("as_defupdate_days"));
  }
  /**
   * Stacks the three category groups vertically, each in a titled line.
   */
  private Component[][] addConfigPanel() {
  	return new Component[][] {
      { Util.createLine(new Component[] { Util.arrange(createAVgroup(), 6) }, 5, "AntiVirus") },
      { Util.createLine(new Component[] { Util.arrange(createPFgroup(), 6) }, 5, "Personal Firewall") },
      { Util.createLine(new Component[] { Util.arrange(createASgroup(), 6) }, 5, "AntiSpyware") }
    };
  }

  /**
   * Rows: the product table with its Add/Delete column, the file-system checkbox, the
   * definition-update checkbox, and the "days" input row.
   */
  private Component[][] createAVgroup() {
    Box bproducts = Util.createLine(new Component[] {
  		Util.createJScrollPane(avTable, 70, 700),
  		Util.column(new JButton[] { avTable.getAddButton(), avTable.getDeleteButton() }, false, 0)
    }, 6);

    return new Component[][]{
        { bproducts },
        { Util.H(10), avFScheckbox },
        { Util.H(10), avVDefcheckbox},
        { Util.H(30), avVDeflabel1, avVDeftext, avVDeflabel2 }
    };
  }

  /**
   * Rows: the product table with buttons, the action combo, the rules table with its
   * Add/Edit/Delete column next to the caveat label, and the warning label.
   */
  private Component[][] createPFgroup() {
    Box bproducts = Util.createLine(new Component[] {
      Util.createJScrollPane(pfTable, 70, 700),
      Util.column(new JButton[] { pfTable.getAddButton(), pfTable.getDeleteButton() }, false, 0)
    }, 6);

    Box bRules = Util.createLine(new Component[] {
      Util.H(10),
      Util.createJScrollPane(pfRulesTable, 70, 300),
      Util.column(new JButton[] { pfRulesAdd, pfRulesEdit, pfRulesDel }, false, 0)
    }, 6);

    return new Component[][]{
        { bproducts },
        { Util.H(10), pfActionCombo },
        { bRules, pfCaveat },
        { pfWarning }
    };
  }

  /**
   * Same layout as the antivirus group, without the file-system option.
   */
  private Component[][] createASgroup() {
    Box bproducts = Util.createLine(new Component[] {
      Util.createJScrollPane(asTable, 70, 700),
      Util.column(new JButton[] { asTable.getAddButton(), asTable.getDeleteButton() }, false, 0)
    }, 6);

    return new Component[][]{
        { bproducts },
        { Util.H(10), asSDefcheckbox },
        { Util.H(30), asSDeflabel1, asSDeftext, asSDeflabel2 }
    };
  }
  
  /**
   * Each checkbox is enabled only if at least one listed product supports its feature, and the
   * days field only when the update checkbox is both enabled and ticked. The caveat is added only
   * for a partial match: with 3 rows of which 2 support file-system protection, the label gets
   * CAVEAT; with 3 of 3, or 0, it does not.
   */
  private void adjustAVContext() {
    int cntFS = avTable.getCapableProducts(OESISSupport._ActiveProtect).length;
    int cntDef = avTable.getCapableProducts(OESISSupport._UpdateDefs).length;
    
    avFScheckbox.setEnabled(cntFS != 0);
    avVDefcheckbox.setEnabled(cntDef != 0);
    
    boolean enableDays = avVDefcheckbox.isEnabled() && avVDefcheckbox.isSelected();
    avVDeftext.setEnabled(enableDays);
    avVDeflabel1.setEnabled(enableDays);
    avVDeflabel2.setEnabled(enableDays);
    
    String text = AV_FORCE_FS_PROTECTION;
    if (cntFS != 0  &&  cntFS != avTable.getRowCount()) 
      text += CAVEAT;
    avFScheckbox.setText(text);
    
    text = AV_FORCE_DEF_UPDATE;
    if (cntDef != 0  &&  cntDef != avTable.getRowCount()) 
      text += CAVEAT;
    avVDefcheckbox.setText(text);    
  }  

  /** Enables/disables controls based on the selected products and their 
   *   capabilities. 
   */
  private void adjustPFContext() {
	  // isCapable is true when any single listed product reports the capability, not all of them.
	  boolean fwOn = pfTable.isCapable(OESISSupport._FirewallOn);
	  boolean fwOff = pfTable.isCapable(OESISSupport._FirewallOff);
	  boolean fwAllowApp = pfTable.isCapable(OESISSupport._FirewallAllowApp);
	  boolean fwBlockApp = pfTable.isCapable(OESISSupport._FirewallBlockApp);
	  boolean fwAllowPort = pfTable.isCapable(OESISSupport._FirewallAllowPort);
	  boolean fwBlockPort = pfTable.isCapable(OESISSupport._FirewallBlockPort);
	  
	  boolean fwRules = fwAllowApp || fwBlockApp || fwAllowPort || fwBlockPort;

	  // The current choice is read before the items are cleared, since removeAllItems discards the
	  // selection.
	  String action = pfActionCombo.getSelectedString();
	  // Enabled only while at least one firewall product is listed; toString writes pf_action only
	  // when the combo is enabled.
	  pfActionCombo.setEnabled(pfTable.getRowCount() > 0);
	  pfActionCombo.removeAllItems();
	  pfActionCombo.addItem("None");
	  if (fwOn){
		  pfActionCombo.addItem("Force Enable");
	  }

	  if (fwOff){
		  pfActionCombo.addItem("Force Disable");
	  }
	  // keep the chosen action while the products still offer it
	  if (action != null)
		  pfActionCombo.setSelectedItem(action);
  
	  // Rule editing is allowed when any listed product supports any one of the four rule kinds;
	  // when the table is disabled, toString writes no pf_rule keys.
	  pfRulesAdd.setEnabled(fwRules);
	  pfRulesEdit.setEnabled(fwRules);
	  pfRulesDel.setEnabled(fwRules);
	  pfRulesTable.setEnabled(fwRules);

	  int rows = pfTable.getRowCount();
	  // The caveat appears only with two or more products, since one product either supports rules
	  // or leaves the controls disabled; the warning appears with one or more.
	  pfCaveat.setVisible(fwRules  &&  rows > 1);
	  pfWarning.setVisible(fwRules  &&  rows > 0);
  }
  
  /**
   * Enables/disables controls based on the selected products and their 
   *  capabilities. 
   */
  private void adjustASContext() {
    // Same rules as adjustAVContext for the single spyware-definition option.
    int cntDef = asTable.getCapableProducts(OESISSupport._UpdateDefs).length;
    boolean enabled = cntDef != 0;
    asSDefcheckbox.setEnabled(enabled);
    
    boolean enableDays = enabled && asSDefcheckbox.isSelected();
    asSDeftext.setEnabled(enableDays);
    asSDeflabel1.setEnabled(enableDays);
    asSDeflabel2.setEnabled(enableDays);
    
    String text = AS_FORCE_DEF_UPDATE;
    if (cntDef != 0  &&  cntDef != asTable.getRowCount()) 
      text += CAVEAT;
    asSDefcheckbox.setText(text);    
  }
  
  /**
   * A disabled field counts as valid because toString does not write it. Otherwise the trimmed
   * text must parse to a positive int: " 7 " passes, while "0", "-3" and "abc" fail, because a
   * parse failure leaves days at 0.
   */
  private static boolean isValidDays(JTextField jt) {
    if (!jt.isEnabled()) return true;
    String text = jt.getText().trim();
    int days = 0;
    try {
      days = Integer.parseInt(text);
    }
    catch (NumberFormatException e) {
    }
    return days > 0;
  }

  /**
   * Checks the antivirus field before the antispyware one and reports only the first failure,
   * focusing and selecting that field's text so the user can retype it.
   */
  boolean isUserInputValid() {
    Object errSource = null;
    JTextField firstError = null;
    if (!isValidDays(avVDeftext)) {
      firstError = avVDeftext;
    } else if (!isValidDays(asSDeftext)) {
      firstError = asSDeftext;
    }
    if(firstError != null){
        firstError.requestFocus();
        firstError.selectAll();
        // The field name was copied from the checkbox label during construction, before any caveat
        // was appended, so the message uses the plain option name.
        String message = firstError.getName() + " does not have valid number of day(s).";
        JOptionPane.showMessageDialog(firstError, message, "Error", JOptionPane.ERROR_MESSAGE);
        return false;
    }
    return true;
  }

  /**
   * Only enabled controls are written, so an option not supported by any listed product is left
   * out rather than written as "0". Each table always writes its enforce and count keys, even with
   * no rows, and rules are written as pf_rule0 … pf_ruleN-1 to match the loop in
   * populateWidgetsUsingInputString.
   */
  public String toString() {
    Data data = new Data();
    avTable.populateModel(data);
    if (avFScheckbox.isEnabled()) 
      data.set("av_fsprotect", avFScheckbox.isSelected());
    if (avVDefcheckbox.isEnabled()) 
      data.set("av_defupdate", avVDefcheckbox.isSelected());
    if (avVDeftext.isEnabled()) 
      data.put("av_defupdate_days", avVDeftext.getText());

    pfTable.populateModel(data);
    if (pfActionCombo.isEnabled())
    	data.put("pf_action", pfActionCombo.getSelectedString());
    if (pfRulesTable.isEnabled())
    	for (int i = 0; i < pfRulesList.size(); i++)
    		data.put("pf_rule"+i, (String) pfRulesList.get(i));

    asTable.populateModel(data);
    if (asSDefcheckbox.isEnabled()) 
      data.set("as_defupdate", asSDefcheckbox.isSelected());
    if (asSDeftext.isEnabled()) 
      data.put("as_defupdate_days", asSDeftext.getText());
    
    return data.export();
  }  
 
  
  /** Maintains per-OS specific attributes. 
   *
   */
  private class Data {
    /**
     * Insertion-ordered, so export emits keys in the order they were first put; putting an
     * existing key again replaces the value but keeps its position.
     */
    private Map attributes = new LinkedHashMap();    // <String, String>
    
    public Data() {
    }
    /**
     * parse stores keys exactly as they appear in the string, while get/put add osSuffix, so input
     * keys must already carry this panel's suffix to be found.
     */
    public Data(String s) {
      parse(s);
    }

    /* Returns an attribute value. If not found, returns null.  */
    public String get(String name) {
      name = name+osSuffix;
      return (String) attributes.get(name); 
    }

    /**  Adds a property to the OS data. */
    public void put(String name, String value) {
    	name = name+osSuffix;
    	attributes.put(name, value); 
    }

    /* Sets a boolean property as "1" or "0". */
    public void set(String name, boolean value) {
      name = name+osSuffix;
      attributes.put(name, value?"1":"0"); 
    }
    
    /* Checks a boolean property. If not found, returns false.  */
    public boolean check(String name) {
      name = name+osSuffix;
      String value = (String) attributes.get(name); 
      return value != null  &&  value.equals("1");
    }

    /**
     * Joins the entries as key=value separated by ';'; a map holding a=1 then b=2 exports
     * "a=1;b=2", and an empty map exports "".
     */
    public String export() {
      String s = "";
      Iterator it = attributes.entrySet().iterator();
      for (int i=0; i<attributes.size();i++) {
        Map.Entry e = (Map.Entry) it.next();
        String key = (String) e.getKey();
        String val = (String) e.getValue();
        // The separator goes before every entry except the first, which avoids a leading or
        // trailing ';'.
        if (!"".equals(s)) s+=";";
        s += key+"="+val;   
      }
      return s;
    }
    
    /**
     * StringTokenizer skips empty tokens between consecutive ';'. Tokens without '=' are dropped,
     * the value is everything after the first '=' (so "k=a=b" maps k to "a=b"), and a later
     * duplicate key overwrites an earlier one.
     */
    public void parse(String s) {
      if (s == null  ||  s.length() == 0) return;
      StringTokenizer st = new StringTokenizer(s, ";");
      while (st.hasMoreTokens()) {
        String tok = st.nextToken();
        int p = tok.indexOf('=');
        if (p != -1  &&  p != tok.length()) {
          String name = tok.substring(0, p);
          String value = tok.substring(p+1);
          attributes.put(name, value);   
        }
      }
    }
    
    public String toString() {
      return export();
    }
  }
  

  /** Extends DefaultTableModel to disable cell editing. 
   *
   */
  private static class FixedTableModel extends DefaultTableModel {
    /**
     * getColumnName indexes this array directly, so it must have at least as many names as the
     * model has columns.
     */
    private String[] columnNames; 
    
    private FixedTableModel() {
    }  
      
    public FixedTableModel(int rows, int cols, String[] colnames) {
      super(rows, cols);  
      columnNames = colnames;
    }  
    
    public boolean isCellEditable(int row, int column) {
      return false;
    }
    
    public String getColumnName(int column) {
      return columnNames[column];
    }
    
    /**
     * Linear scan comparing item case-sensitively with the string form of each cell in the column;
     * returns on the first exact match.
     */
    public boolean itemExists(String item, int column) {
    	for (int i=0; i<getRowCount(); i++) {
    		try {
    			if (item.compareTo(getValueAt(i, column).toString()) == 0)
    				return true;
    		}
    		catch (ClassCastException e) {
    			// Non-string objects in the column are ignored.
    		}
    	}
    	return false;
    }
  }
  
  
  /** Encapsulates the AV/FW/AS products table component. 
   * 
   */
  private abstract static class ProductTable extends JTable {
    private static final String COUNT = "count";
    private static final String ENFORCE = "enforce";
    private static final String VENDOR = "vendor";
    private static final String PRODUCT = "product";
    
    private OESISSupport support;
    private String osSignature;                         // OS signature, used for filtering the product list according to the Hostscan OS
    /**
     * Indexed by type, so the category constant passed to the constructor selects the key prefix:
     * index 0 for "av_", 1 for "pf_" and 2 for "as_".
     */
    private final String[] PREFIX = {"av_", "pf_", "as_"};
    private int type;
    private JButton addButton;
    private JButton deleteButton;
    
    /**
     * Three columns (vendor, product, note) for the main tables; the product picker uses the
     * four-argument form with 2.
     */
    ProductTable(int type, OESISSupport support, String osSignature) {
    	this(type, support, osSignature, 3);
    }  
    ProductTable(int type, OESISSupport support, String osSignature, int cols) {
      this.type = type;
      this.support = support;
      this.osSignature = osSignature;
      
      setRowSelectionAllowed(true);
      getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      getTableHeader().setReorderingAllowed(false);
      // _TableModel keeps rows sorted by vendor then product, whatever order they are added in.
      setModel(new _TableModel(cols));

      // Shows the full cell text as a tooltip, so long notes remain readable in narrow columns;
      // returning null for empty text suppresses the tooltip.
      DefaultTableCellRenderer renderer = new DefaultTableCellRenderer(){
        public String getToolTipText() {
          String text = getText();
          return text != null && text.length() > 0 ? text : null;
        }
      };
      setDefaultRenderer(Object.class, renderer);
    }
    
    /** Returns the note information that should follow the vendor/product text in a non-editable table cell. 
     */
    protected abstract String getSupportNote(OESISSupport.Product p);
    
    /** Returns the 'Add' button to be placed on the product manager panel.
     */
    JButton getAddButton() {
      // Both buttons are made together on the first request for either one, so the selection
      // listener is registered only once.
      if (addButton == null) 
        createButtons();
      return addButton;
    }
    
    /** Returns the 'Delete' button to be placed on the product manager panel.
     */
    JButton getDeleteButton() {
      if (deleteButton == null) 
        createButtons();
      return deleteButton;
    }
    
    /**
     * The row count comes from the stored count or enforce keys; rows whose vendor or product
     * cannot be resolved come back null and are skipped, so fewer rows than the count may appear.
     */
    void populateView(Data d) {
      int cnt = getProductCount(d);
      if (cnt == 0) return;

      DefaultTableModel model = (DefaultTableModel) getModel();
      for (int i=0; i<cnt; i++) {
        Object[] row = getVendorProduct(d, i);
        if(row != null)
          model.addRow(row);
      }
    }

    /** Adds the contents of the table as client profile properties.
     *  
     *    av_enforce     : [1,0]          -- AV enforced (1) or not (0) 
     *    av_count       : [number]       -- number of AV products in the table.
     *    av_vendor[.n]  : [string]       -- OPSWAT product identifier
     *    av_product[.n] : [string]       -- product identifier
     */
    void populateModel(Data data) {
      // With two rows the output is <prefix>enforce=1, <prefix>count=2, then <prefix>vendor and
      // <prefix>product for row 0 and <prefix>vendor.1 and <prefix>product.1 for row 1; with no
      // rows it writes enforce=0 and count=0 only.
      DefaultTableModel model = (DefaultTableModel) getModel();
      int count = model.getRowCount();
      
      data.set(PREFIX[type]+ENFORCE, count > 0);
      data.put(PREFIX[type]+COUNT, ""+count);
      
      for (int i=0; i<count; i++) {
        // Column 0 holds Vendor objects and column 1 Product objects, as placed there by
        // addProducts and getVendorProduct.
        OESISSupport.Vendor ven =  (OESISSupport.Vendor) model.getValueAt(i, 0);
        OESISSupport.Product product =  (OESISSupport.Product) model.getValueAt(i, 1);
        // Yields "" when none of the vendor's IDs leads back to this product.
        String opswatProductID = getOPSWATProductID(ven, product);

        data.put(makeAttributeName(VENDOR, i), opswatProductID);
        data.put(makeAttributeName(PRODUCT, i), product.getID());
      }
    }
    
    boolean isCapable(Object capability) {
      return getCapableProducts(capability).length != 0;
    }
        
    /**
     * Collects the product in column 1 of every row whose canFeature accepts the capability; an
     * empty table returns an empty array.
     */
    OESISSupport.Product[] getCapableProducts(Object capability) {
      ArrayList list = new ArrayList();
      DefaultTableModel model = (DefaultTableModel) getModel();
      for (int i=0; i<model.getRowCount(); i++) {
        OESISSupport.Product p =  (OESISSupport.Product) model.getValueAt(i, 1);
        if (p.canFeature(capability)) list.add(p);
      }
      
      OESISSupport.Product[] products = new OESISSupport.Product[list.size()];
      list.toArray(products);
      return products;
    }
 
    private void createButtons() {
      AbstractAction add = new AbstractAction("Add...") {
        public void actionPerformed(ActionEvent e) {
          addProducts();
        }
      };

      // Delete starts disabled and, through the listener below, is enabled only while the table
      // has a selection.
      final Action aDel = new AbstractAction("Delete") {
        {
          setEnabled(false); 
        }
        public void actionPerformed(ActionEvent e) {
          deleteProducts();
        }
      };
      
      addButton = new JButton(add);
      deleteButton = new JButton(aDel);

      getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          aDel.setEnabled(!getSelectionModel().isSelectionEmpty());
        }
      });
    }
 
    /**
     * A new picker is built on each click. Cancel returns null and adds nothing; otherwise each
     * chosen vendor/product gets this subclass's support note, and _TableModel.addRow places it in
     * sorted order.
     */
    private void addProducts() {
        
      Object[][] selections = new ProductSelections().getSelections();
  	  if (selections == null) return;

  	  for (int i=0; i<selections.length; i++) {
      	DefaultTableModel model = (DefaultTableModel) getModel();
        Object[] row = new Object[3];
        row[0] = selections[i][0];
        row[1] = selections[i][1];
        row[2] = getSupportNote((OESISSupport.Product) row[1]);
        model.addRow(row);
      }
      
    }
    
    /**
     * Walks from the last row to the first so that removing a row does not shift rows not yet
     * checked; with rows 1 and 3 of 4 selected, row 3 goes first and row 1 keeps its index.
     */
    private void deleteProducts() {
      DefaultTableModel model = (DefaultTableModel) getModel();
      for (int i=model.getRowCount()-1; i>=0; i--) {
        if (selectionModel.isSelectedIndex(i))
          model.removeRow(i);
      }
    }
    
    /**
     * With no count key this falls back to the enforce flag, giving 1 if it is "1" and 0
     * otherwise; a count that does not parse yields 0, which loads nothing.
     */
    private int getProductCount(Data d) {
      String count = d.get(PREFIX[type]+COUNT);
      if (count == null) {
        return d.check(PREFIX[type]+ENFORCE)?1:0;
      }

      int n = 0;
      try {
        n = Integer.parseInt(count);
      }
      catch (NumberFormatException e) {
      }
      
      return n;
    }
    
    /** Returns an array of 3 elements containing vendor name/product name 
     *  and note information to populate the corresponding product table row.
     */
    private Object[] getVendorProduct(Data d, int index) {
      Object[] row = new Object[3];
      OESISSupport.Vendor[] aVend = getVendor4OpswatProductID(d.get(makeAttributeName(VENDOR, index)));

      OESISSupport.Product aProd = null;
      OESISSupport.Vendor vend = null;
      if (aVend != null && aVend.length > 0) {
    	  aProd = getProductByID(aVend[0], d.get(makeAttributeName(PRODUCT, index)));
      	  if (aProd == null && aVend.length > 1) {
    	  	  aProd = getProductByID(aVend[1], d.get(makeAttributeName(PRODUCT, index)));
    	  	  vend = aVend[1];
      	  }
      	  else
      		  vend = aVend[0];
      }
      if (null == aProd)
    	  return null;
      row[0] = vend;
      row[1] = aProd;
      row[2] = getSupportNote(aProd);
      return row;
    }
    
    /**
     * Index 0 has no numeric suffix: av_vendor, av_vendor.1, av_vendor.2, which matches how
     * populateModel writes the keys.
     */
    private String makeAttributeName(String key, int index) {
      if (index == 0) return PREFIX[type]+key;
      else return PREFIX[type]+key+'.'+index;
    }
    
    /*
     * Returns the vendors for this OS that list the given OPSWAT product ID,
     * or null if the ID is empty.
     * */
    private OESISSupport.Vendor[] getVendor4OpswatProductID(String productID) {

        // A null or empty ID returns null, and an ID no vendor lists returns an empty array;
        // getVendorProduct treats both as unresolvable.
        if (productID == null || productID.length() == 0) return null;

        // Only vendors with at least one product for this OS are searched.
        OESISSupport.Vendor[] allvendors = getVendors4ThisOS(type);
        ArrayList matchedVendors = new ArrayList();
        for (int i=0; i<allvendors.length; i++) {
           String[] allProductIDs = allvendors[i].getProductIDs();
           //Iterate thru the OPSWAT ID's for this vendor.
           for (int prodid=0; prodid<allProductIDs.length; prodid++) {
              if (allProductIDs[prodid].equals(productID)) {
            	  matchedVendors.add(allvendors[i]);
              }
           }
        }       
        // Copy the matched vendors into a Vendor array.
        OESISSupport.Vendor[] returnVendor = new OESISSupport.Vendor[matchedVendors.size()];
        for (int i=0; i<returnVendor.length; i++) {
        	returnVendor[i] = (OESISSupport.Vendor) matchedVendors.get(i);
        }
        return returnVendor;
    }
    
    //Based on the vendor, product, we can find the OPSWAT productID, which we need to store so we can uniquely identify vendor-product.
    private String getOPSWATProductID(OESISSupport.Vendor vendor, OESISSupport.Product product) {
       
       // Reverse of getVendor4OpswatProductID: walks each ID the vendor lists, fetches that ID's
       // sub-products, and returns the first ID under which a product with the same name and
       // vendor name appears.
       String productName = product.getName();
       String vendorName = vendor.getName();
       
       String[] allVIDs = vendor.getProductIDs();
       for (int vid=0; vid<allVIDs.length; vid++) {
           //get product ID (from "vendor")
           
           OESISSupport.Product[] prods = support.getSubProducts(allVIDs[vid],vendorName);
           for (int j=0; j<prods.length; j++) {
               String prdName= prods[j].getName();
               String prdVendor = prods[j].getVendor();
               if (productName.equals(prdName) && vendorName.equals(prdVendor)) {
                  return allVIDs[vid];
               }
           }
       }
       return ( "" ); //SHOULD NOT HAPPEN!
    }
    /**
     * Returns the first of the vendor's products for this OS whose ID equals productID, or whose
     * ID equals the alias mapped from productID; the one entry in idMapping lets the key spelling
     * load the product stored under the value spelling. When nothing matches, a message is printed
     * to standard output and null is returned.
     */
    private OESISSupport.Product getProductByID(OESISSupport.Vendor vend, String productID) {
        if (vend == null || productID == null) return null;
        
        Map idMapping = new HashMap();
        idMapping.put("Microsoft Windows Firewall|xP SP2","Microsoft Windows Firewall|XP SP2+" );
        OESISSupport.Product[] prods = getProducts4ThisOS(vend);

        for (int j=0; j<prods.length; j++) {
            String prodID = prods[j].getID();
            if (productID.equals(prodID) ) {
               return prods[j];
            }else if( prodID.equals(idMapping.get(productID ) ) ){
                return prods[j];
            }
        }
        
        //CSDM: the product isn't in the OPSWAT database...
        System.out.println("CSDM: product \"" + productID + "\" not found in OPSWAT database for vendor " + vend.getName());
        
        return null; // SHOULD NOT HAPPEN!
     }
    
    /**
     * Filters the category's vendors down to those with at least one product matching this OS.
     */
    private OESISSupport.Vendor[] getVendors4ThisOS(int type) {
      OESISSupport.Vendor[] all = support.getVendors(type);
      Vector vlist = new Vector();
      for (int i=0; i<all.length; i++) {
        if (hasProducts4ThisOS(all[i]))
          vlist.addElement(all[i]);
      }
      
      OESISSupport.Vendor[] r = new OESISSupport.Vendor[vlist.size()];
      vlist.toArray(r);
      return r;
    }
    
    // Returns true if the vendor has products for this host scan OS flavor
    private boolean hasProducts4ThisOS(OESISSupport.Vendor vend) {
      OESISSupport.Product[] products = getProducts4ThisOS(vend);
      return products.length != 0;
    }
    
    // Returns an array of products for this host scan OS flavor
    private OESISSupport.Product[] getProducts4ThisOS(OESISSupport.Vendor vendor) {
      if (vendor == null) return null;
      
      // Gathers sub-products across all of the vendor's IDs, keeping those that match this OS and
      // whose vendor name equals this vendor's name.
      String[] allVIDs = vendor.getProductIDs();
      Vector products = new Vector();
      
      for (int i=0; i<allVIDs.length; i++)  {
        OESISSupport.Product[] prods = support.getSubProducts(allVIDs[i], vendor.getName());
        for (int j=0; j<prods.length; j++) {
          if (is4ThisOS(prods[j])  &&  prods[j].getVendor().equals(vendor.getName())) {
        	  products.addElement(prods[j]);
          }
        }
      }
      
      OESISSupport.Product[] r = new OESISSupport.Product[products.size()];
      products.toArray(r);
      return r;
    }
    
    /**
     * With no OS signature, a product qualifies only if its name contains neither secinsp.SIG_MAC
     * nor secinsp.SIG_LINUX; with a signature, its name must contain that signature.
     */
    private boolean is4ThisOS(OESISSupport.Product product) {
      String name = product.getName();
      
      if (osSignature == null  ||  osSignature.length() == 0) {
        return name.indexOf(secinsp.SIG_MAC) == -1  &&  name.indexOf(secinsp.SIG_LINUX) == -1;
      }
      else {
        return name.indexOf(osSignature) != -1;
      }
    }
    
    
    /** Extends FixedTableModel to provide auto-ordering of entries. 
     *
     */
    private class _TableModel extends FixedTableModel {
      
      /**
       * With 2 columns only "Vendor" and "Product" are used as headers; the third name is ignored.
       */
      _TableModel(int cols) {
        super(0, cols, new String[] {"Vendor", "Product", "Note"});
      }
      
      /** Adds the row in a sorted position. */
      public void addRow(Object[] row) {
           // Check if the object is null before attempting to insert to make sure
           // we don't add strange entries to the table. 
           if( row == null  ||  row[0] == null ||  row[1] == null)
              return;
           
           // getModel() here resolves to the enclosing table's model, which is this instance once
           // setModel has run.
           for (int i=0; i<getModel().getRowCount(); i++) {
               if (compare(row, i) < 0) {
                 insertRow(i, row);
                 return;   
               }
           }

           super.addRow(row);
      }

      /**
       * Compares vendor names case-insensitively, and product names only when the vendors are
       * equal.
       */
      private int compare(Object[] row, int index) {
        int compare = row[0].toString().compareToIgnoreCase(getModel().getValueAt(index, 0).toString());
        if (compare == 0) 
          compare = row[1].toString().compareToIgnoreCase(getModel().getValueAt(index, 1).toString());
        return compare;
      }
    }
    
    /**
     * Offers the products of the same category in a two-column table with empty notes, excluding
     * any already in the enclosing table.
     */
    private class ProductSelections {
      private ProductTable table;
      
      ProductSelections() {
        table  = new ProductTable(type, support, osSignature, 2) {
          protected String getSupportNote(OESISSupport.Product p) {
            return "";
          }
        };
      }
      
      Object[][] getSelections() {
        // Modal dialog; OK returns the selected rows, even an empty array when nothing is
        // selected, while Cancel or closing the dialog returns null.
        int val = JOptionPane.showConfirmDialog(ProductTable.this, createContentPane(), "Add Products", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (val == JOptionPane.OK_OPTION) {
          return _getSelections();
        }
        else {
          return null;
        }
      }
      
      /**
       * Each entry is a [vendor, product] pair taken from a selected picker row, in table order.
       */
      private Object[][] _getSelections() {
        ArrayList list = new ArrayList();
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        for (int i=0; i<model.getRowCount(); i++) {
          if (table.getSelectionModel().isSelectedIndex(i)) {
            Object[] entry = new Object[2];
            entry[0] = model.getValueAt(i, 0);
            entry[1] = model.getValueAt(i, 1);
            list.add(entry);
          }
        }
        Object[][] s = new Object[list.size()][];
        list.toArray(s);
        return s;
      }
      
      private Container createContentPane() {
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(500, 400));
        panel.add(new JLabel("You can select single or mutiple entries to add:"), BorderLayout.NORTH);
        panel.add(sp, BorderLayout.CENTER);
        
        // Filled when the content pane is built; since a new ProductSelections is created for
        // every Add click, choices are not listed twice.
        populateProductChoices(table);
        return panel;
      }
       
      private void populateProductChoices(ProductTable t) {
        OESISSupport.Vendor[] allvendors = getVendors4ThisOS(type);
        DefaultTableModel model = (DefaultTableModel) t.getModel();
        for (int i=0; i<allvendors.length; i++) {
          OESISSupport.Product[] products= getProducts4ThisOS(allvendors[i]);
          for (int j=0; j<products.length; j++) {
            if(!isSelected(allvendors[i], products[j]) && products[j].getVendor().equals(allvendors[i].getName())){
                model.addRow(new Object[] { allvendors[i], products[j] });
            }
          }
        }
      }
      
      /**
       * getModel() here is the enclosing ProductTable's, and the match is by object identity (==),
       * so only the same Vendor and Product instances count as already listed.
       */
      private boolean isSelected(OESISSupport.Vendor ven, OESISSupport.Product p) {
        DefaultTableModel model = (DefaultTableModel) getModel();
        for (int i=0; i<model.getRowCount(); i++) {
          if (ven == model.getValueAt(i, 0)  &&  p == model.getValueAt(i, 1))
            return true;   
        }
        
        return false;
      }
    }
  }  


  /** Encapsulates the AV product data. */
  private static class AVProductTable extends ProductTable {
    private static final String NOTE = "Supports virus definition update";
    private static final String NOTE2 = " and file system protection";
    private static final String NOTE3 = "Supports file system protection";
    
    AVProductTable(OESISSupport support, String osSignature) {
      super(OESISSupport.AV_TYPE, support, osSignature);
    }
    
    /**
     * Both features give "Supports virus definition update and file system protection", only
     * updates gives the first part, only protection gives NOTE3, and neither gives "".
     */
    protected String getSupportNote(OESISSupport.Product p) {
    	String s = "";
      boolean defUpd = p.canFeature(OESISSupport._UpdateDefs);
      boolean FSprot = p.canFeature(OESISSupport._ActiveProtect);
      if (defUpd)
    	  s = NOTE;
      if (FSprot) {
    	  if (s.length() != 0)
    		  s += NOTE2;
    	  else
        	  s = NOTE3;
      }
      return s;
    }
  }  

    

  /** Encapsulates the FW product data. */
  private static class FWProductTable extends ProductTable {
    private static final String NOTE = "Supports firewall rules";
    
    FWProductTable(OESISSupport support, String osSignature) {
      super(OESISSupport.FW_TYPE, support, osSignature);
    }
    
    /**
     * One note covers all four rule capabilities; any single one is enough to show it.
     */
    protected String getSupportNote(OESISSupport.Product p) {
      boolean allowApp = p.canFeature(OESISSupport._FirewallAllowApp);
      boolean blockApp = p.canFeature(OESISSupport._FirewallBlockApp);
      boolean allowPort = p.canFeature(OESISSupport._FirewallAllowPort);
      boolean blockPort = p.canFeature(OESISSupport._FirewallBlockPort);
      boolean show = allowApp || blockApp || allowPort || blockPort;
      return show? NOTE : "";
    }
  }
  
  /** Encapsulates the AS product data. */
  private static class ASProductTable extends ProductTable {
    private static final String NOTE = "Supports spyware definition update";
    
    ASProductTable(OESISSupport support, String osSignature) {
      super(OESISSupport.AS_TYPE, support, osSignature);
    }
    
    protected String getSupportNote(OESISSupport.Product p) {
      boolean defUpd = p.canFeature(OESISSupport._UpdateDefs);
      return defUpd? NOTE : "";
    }
  }
  
  /**
   * Each combo option joins an action word and a type word, so the dialog decides action and type
   * by substring search in the selected text.
   */
  static String appType = "Application";
  static String portType = "Port";
  static String[] ruleComboOptions = {"ALLOW " + appType, "BLOCK " + appType, "ALLOW " + portType, "BLOCK " + portType};
  static String[] portProtocolComboOptions = {"Any", "UDP", "TCP"};
  
  /**
   * Field 0 is the action and field 1 the type. Application rules show action, type and name but
   * not the full path, while port rules show protocol and port, so fields
   * {"ALLOW","Port","TCP","443",""} display as "ALLOW Port TCP 443". Any other type leaves the
   * cell null.
   */
  private static String[] makeRow(String s) {
	  String[] fields = CSVParser.parseLine(s);
	  String[] row = new String[1];
	  if (appType.equals(fields[1]))
		  row[0] = fields[0] + " " + fields[1] + " " + fields[2]; 
	  else if (portType.equals(fields[1]))
		  row[0] = fields[0] + " " + fields[1] + " " + fields[2] + " " + fields[3];
	  return row;
  }

  /* Represents a UI for defining a firewall rule, whether that rule is an application rule or a port definition rule.
   */
  private static class Dialog_FirewallRule extends JPanel {
    /**
     * Reset to false by showDialog and set true only by OK after checkFields passes, so closing
     * the window or pressing Cancel reads as not confirmed.
     */
    boolean ok;
    JDialog dialog;
    JButton okButton;
    JButton cancelButton;

    // Application rule components
	ComboField ruleCombo = new ComboField(ruleComboOptions, "Rule:", 0);
    TextField applicationNameText;
    TextField applicationFullnameText;
    
    // Port definition rule components
    ComboField portProtocolCombo;
    TextField portPortText;
        
    /**
     * s is null for a new rule. applyContext runs after population so the enabled fields match the
     * rule type that was loaded.
     */
    public Dialog_FirewallRule(String s) {
      ruleCombo.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          applyContext();
        }
      });
      
      applicationNameText = new TextField();
      applicationNameText.setLabel("Name:");
      applicationFullnameText = new TextField();
      applicationFullnameText.setLabel("Full Path:");
      
      portProtocolCombo = new ComboField(portProtocolComboOptions, "Protocol:", 0);      
      portPortText = new TextField();
      portPortText.setLabel("Port:");      
      
      okButton = new JButton("OK");
      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	// If validation fails, an error has already been shown and the dialog stays open for
        	// correction.
        	if (checkFields()) {
	          ok = true;
	          dialog.setVisible(false);
	        }
        }
      });
      cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dialog.setVisible(false);
        }
      });
      
      if (null != s) {
    	  populateWidgetsUsingInputString(s);
      }
      
      applyContext();
            
      setLayout(new BorderLayout());
      add(Util.arrange(addConfigPanel()));
      add(Util.makeOkCancel(okButton, cancelButton), BorderLayout.SOUTH);
    }
    
    private Component[][] addConfigPanel() {
      return new Component[][] { 
        { ruleCombo },
        { Util.createLine(new Component[] { Util.arrange(createAppGroup(), 10) }, 20, "Application") },            
        { Util.createLine(new Component[] { Util.arrange(createPortGroup(), 10) }, 20, "Port") }
      };
    }
    
    private Component[][] createPortGroup() {
      return new Component[][]{
          { portProtocolCombo, portPortText.setWidth(40) }
      };
    }
    
    private Component[][] createAppGroup() {
      return new Component[][]{
    	  { applicationNameText.setWidth(100) },
          { applicationFullnameText.setWidth(150) }
      };
    }
    /**
     * Expects the field order written by toString: action, type, then name and full path for
     * applications, or protocol and port for ports.
     */
    public void populateWidgetsUsingInputString(String s) {
      String[] fields = CSVParser.parseLine(s);
      if (appType.equals(fields[1])) {
          if (ALLOW.equals(fields[0]))
        	  ruleCombo.setSelectedItem(ruleComboOptions[0]);
          else if (BLOCK.equals(fields[0]))
        	  ruleCombo.setSelectedItem(ruleComboOptions[1]);
          applicationNameText.setText(fields[2]);
          applicationFullnameText.setText(fields[3]);
      }
      else if (portType.equals(fields[1])) {
          if (ALLOW.equals(fields[0]))
              ruleCombo.setSelectedItem(ruleComboOptions[2]);
          else if (BLOCK.equals(fields[0]))
        	  ruleCombo.setSelectedItem(ruleComboOptions[3]);
          portProtocolCombo.setSelectedItem(fields[2]);
          portPortText.setText(fields[3]);
      }      
    }

    /**
     * The dialog is modal, so setVisible(true) blocks until OK or Cancel hides it, after which it
     * is disposed and the recorded ok flag is returned.
     */
    public boolean showDialog(Component c, String title) {
      ok = false;
      Frame f = null;
      if (c instanceof Frame) {
        f = (Frame) c;
      }
      else {
        f = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c);
      }
      dialog = new JDialog(f, true);
      dialog.getContentPane().setLayout(new BorderLayout());
      dialog.getContentPane().add(this);
      dialog.pack();
      dialog.setTitle(title);
      Util.centerMe(dialog);
      dialog.setVisible(true);
      dialog.dispose();
      return ok;
    }
    
    // Enables/disables controls and flags according to the rule type
    public void applyContext() {
    	// Each of the four options contains exactly one of the two type words, so exactly one of
    	// these flags is true.
    	boolean isApp = (ruleCombo.getSelectedString().indexOf(appType) != -1);
    	boolean isPort = (ruleCombo.getSelectedString().indexOf(portType) != -1);
    	applicationNameText.setEnabled(isApp);
    	applicationFullnameText.setEnabled(isApp);
    	portProtocolCombo.setEnabled(isPort);
    	portPortText.setEnabled(isPort);
    }
    
    // Serializes a rule to CSV:
    //   field 1: action "ALLOW"/"BLOCK"
    //   field 2: type "Application"/"Port"
    //   field 3-n: type-dependent parameters
    public String toString() {
    	// Application rules serialize to 4 fields; port rules to 5, the last left empty. If the
    	// selection contains neither type word the result is null.
    	if (ruleCombo.getSelectedString().indexOf(appType) != -1) {
    		String[] fields = new String[4];
    		if (ruleCombo.getSelectedString().indexOf(ALLOW) != -1)
    			fields[0] = ALLOW;
    		else if (ruleCombo.getSelectedString().indexOf(BLOCK) != -1)
    			fields[0] = BLOCK;
    		fields[1] = appType;
	    	fields[2] = applicationNameText.getText();
	    	fields[3] = applicationFullnameText.getText();
	    	return CSVParser.writeLine(fields);
    	}
    	else if (ruleCombo.getSelectedString().indexOf(portType) != -1)
    	{
    		String[] fields = new String[5];
    		if (ruleCombo.getSelectedString().indexOf(ALLOW) != -1)
    			fields[0] = ALLOW;
    		else if (ruleCombo.getSelectedString().indexOf(BLOCK) != -1)
    			fields[0] = BLOCK;
    		fields[1] = portType;
    		fields[2] = portProtocolCombo.getSelectedString();
    		fields[3] = portPortText.getText();
	    	fields[4] = "";
	    	return CSVParser.writeLine(fields);	    	
    	}
    	return null;
    }
    
    /* Ensures that the string argument is not empty and does not
       contain any special characters. */   
    private static boolean checkInputString(String fieldName, String value) {
        if (value.length() <= 0) { 
            JOptionPane.showMessageDialog(null, 
                               fieldName + " cannot be empty.",
                               "Error",
                               JOptionPane.ERROR_MESSAGE);
            return false;                
        } else if ((value.indexOf('\'') != -1 ) 
                || (value.indexOf('\"') != -1 ) 
                || (value.indexOf(',') != -1 )
                || (value.indexOf(';') != -1 )
                || (value.indexOf('=') != -1 ) ) {
            JOptionPane.showMessageDialog(null,  
                    fieldName + "  contains an illegal characters.  " + "It cannot contain ' \" , ; =",
                                           "Error",
                                           JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            return true;
        }
    }
    
    /* Ensures that any IP address lists include only valid ranges.  
       All address are compared against a regular expression. */   
    public boolean checkIPAddress(String fieldName, String ipList) {
        String expression = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?).){3}"
                + "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)"
                + "(?:/(?:3[0-2]|[1-2][0-9]|[0-9]))?";
        if (!Pattern.matches(expression, ipList)) {
            JOptionPane.showMessageDialog(null,  
                    fieldName + "  contains an invalid IP address range",
                                           "Error",
                                           JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    // Validates user input
    public boolean checkFields() {
	    if (ruleCombo.getSelectedString().indexOf(appType) != -1) {
	    	if (!checkInputString("Name", applicationNameText.getText()))
	    		return false;
	    	if (!checkInputString("Fullname", applicationFullnameText.getText()))
	    		return false;
	    }
	    else if (ruleCombo.getSelectedString().indexOf(portType) != -1) {
	    	if (!checkInputString("Port", portPortText.getText()))
	    		return false;
	        if ( !Util.isIntString(portPortText.getText()) ) {
	            JOptionPane.showMessageDialog(null, 
	                               "Port value is not a valid integer.",
	                               "Error",
	                               JOptionPane.ERROR_MESSAGE);
	            return false;
	        } else {
	        // Check for valid port number range
	            if ( (Integer.decode(portPortText.getText())).intValue() < 0 ||
	                     (Integer.decode(portPortText.getText())).intValue() > 65535 ) {
	                JOptionPane.showMessageDialog(null, 
	                               "Port value is not a valid port number.",
	                               "Error",
	                               JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	        }
	    }
    	return true;
    }
  }
}
