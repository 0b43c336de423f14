package com.cisco.csdm;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/* A text field shown with its label. */
class TextField extends JPanel {
  private JLabel label = new JLabel();
  private JTextField text = new JTextField();

  TextField() {
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(label);
    add(Box.createHorizontalStrut(5));
    add(text);
  }

  /** Keeps its preferred size in a line. */
  public Dimension getMaximumSize() {
    // BoxLayout stretches a component up to its maximum size, so without this the field would
    // widen to fill the line.
    return getPreferredSize();
  }

  void setLabel(String s) {
    label.setText(s);
  }

  /** Gives the text field the width, and returns this field to lay out. */
  Component setWidth(int width) {
    // Only the width changes; the height stays the field's own preferred height.
    text.setPreferredSize(new Dimension(width, text.getPreferredSize().height));
    return this;
  }

  void setText(String s) {
    text.setText(s);
  }

  String getText() {
    return text.getText();
  }

  public void setEnabled(boolean enabled) {
    // Disabling a panel does not disable its children, so the label and field are passed the state
    // too.
    super.setEnabled(enabled);
    label.setEnabled(enabled);
    text.setEnabled(enabled);
  }
}
