package com.cisco.csdm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/* Layout helpers shared by the csdm dialogs. */
class Util {

  /** Centers the window on the screen. */
  static void centerMe(Window w) {
    w.setLocationRelativeTo(null);
  }

  /** The dialog's button row: OK and Cancel at the right. */
  static JPanel makeOkCancel(JButton ok, JButton cancel) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panel.add(ok);
    panel.add(cancel);
    return panel;
  }

  static JPanel arrange(Component[][] rows) {
    return arrange(rows, 5);
  }

  static JPanel arrange(Component[][] rows, int gap) {
    return arrange(rows, gap, true);
  }

  /** Lays out the rows one under the other, gap pixels apart. A row keeps to
   *  the left if leftAligned, else its components stretch over the width.
   */
  static JPanel arrange(Component[][] rows, int gap, boolean leftAligned) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createEmptyBorder(gap, gap, gap, gap));
    for (int i = 0; i < rows.length; i++) {
      // Struts go only between rows; the border supplies the same gap around the outside.
      if (i > 0) panel.add(Box.createVerticalStrut(gap));
      Box line = createLine(rows[i], gap);
      // The trailing glue takes the spare width, so the components keep their own widths and stay
      // at the left.
      if (leftAligned) line.add(Box.createHorizontalGlue());
      // A Y_AXIS BoxLayout lines up rows by their alignmentX, so every line gets the same left
      // alignment or the rows would shift against each other.
      line.setAlignmentX(Component.LEFT_ALIGNMENT);
      panel.add(line);
    }
    return panel;
  }

  /** One horizontal line of components, gap pixels apart. */
  static Box createLine(Component[] comps, int gap) {
    Box line = Box.createHorizontalBox();
    for (int i = 0; i < comps.length; i++) {
      if (i > 0) line.add(Box.createHorizontalStrut(gap));
      line.add(comps[i]);
    }
    return line;
  }

  /** The same line, in a titled border. */
  static Box createLine(Component[] comps, int gap, String title) {
    Box line = createLine(comps, gap);
    line.setBorder(BorderFactory.createTitledBorder(title));
    return line;
  }

  static JScrollPane createJScrollPane(JTable table, int height, int width) {
    JScrollPane scrollPane = new JScrollPane(table);
    // Dimension takes width first, the reverse of this method's parameter order.
    scrollPane.setPreferredSize(new Dimension(width, height));
    return scrollPane;
  }

  /** The buttons in a column, gap pixels apart; of one width if sameWidth. */
  static Box column(JButton[] buttons, boolean sameWidth, int gap) {
    Box column = Box.createVerticalBox();
    for (int i = 0; i < buttons.length; i++) {
      if (i > 0) column.add(Box.createVerticalStrut(gap));
      // A maximum width of Short.MAX_VALUE lets the vertical box widen each button to the widest
      // one; the height is capped at the preferred height so buttons never grow taller.
      if (sameWidth) buttons[i].setMaximumSize(new Dimension(Short.MAX_VALUE, buttons[i].getPreferredSize().height));
      column.add(buttons[i]);
    }
    // The glue takes the spare height, keeping the buttons at the top.
    column.add(Box.createVerticalGlue());
    return column;
  }

  /** A horizontal strut of the given width. */
  static Component H(int width) {
    return Box.createHorizontalStrut(width);
  }

  /** True if the string reads as an integer. */
  static boolean isIntString(String s) {
    try {
      // decode also accepts a sign and hex or octal prefixes: "0x1F" and "-7" are true, "08" is
      // false because a leading 0 means octal. An empty string is false; a null string throws
      // instead.
      Integer.decode(s);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }
}
