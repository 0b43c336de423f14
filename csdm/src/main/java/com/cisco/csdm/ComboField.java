/*
 * A horizontal panel with a label, a combo box and a second label, five pixels apart. Its methods
 * pass through to the combo, so callers never reach the JComboBox itself.
 */
package com.cisco.csdm;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/* A combo box shown with a label before it and one after it. */
class ComboField extends JPanel {
  private JLabel before = new JLabel();
  private JLabel after = new JLabel();
  private JComboBox combo;

  ComboField(String[] items, String label, String selected) {
    // Selection has to wait until the private constructor has built the combo.
    this(items, label);
    combo.setSelectedItem(selected);
  }

  ComboField(String[] items, String label, int selectedIndex) {
    this(items, label);
    combo.setSelectedIndex(selectedIndex);
  }

  private ComboField(String[] items, String label) {
    combo = new JComboBox(items);
    before.setText(label);
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(before);
    add(Box.createHorizontalStrut(5));
    add(combo);
    add(Box.createHorizontalStrut(5));
    // The second label starts empty until setLabels fills it.
    add(after);
  }

  /** Keeps its preferred size in a line. */
  public Dimension getMaximumSize() {
    // Returning the preferred size stops BoxLayout from stretching the panel across a wide row.
    return getPreferredSize();
  }

  void setLabels(String beforeText, String afterText) {
    before.setText(beforeText);
    after.setText(afterText);
  }

  String getSelectedString() {
    return (String) combo.getSelectedItem();
  }

  void addItem(String item) {
    combo.addItem(item);
  }

  void removeAllItems() {
    combo.removeAllItems();
  }

  void setSelectedItem(String item) {
    combo.setSelectedItem(item);
  }

  void addActionListener(ActionListener l) {
    combo.addActionListener(l);
  }

  /**
   * Disabling the JPanel alone leaves its children enabled, so the state is passed to the combo
   * and both labels.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    combo.setEnabled(enabled);
    before.setEnabled(enabled);
    after.setEnabled(enabled);
  }
}
