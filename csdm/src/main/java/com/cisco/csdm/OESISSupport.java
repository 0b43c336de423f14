package com.cisco.csdm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/* The product support data of an inspector (OPSWAT's OESIS): the antivirus,
 * personal firewall and antispyware products it knows, by vendor and OPSWAT
 * product ID, and what each of them can do. It is read from the CSV resource
 * named after the inspector, one product a line:
 *   type (AV, FW, AS), vendor, OPSWAT product ID, product, version, features
 * The same Vendor and Product instances are given on every call.
 */
class OESISSupport {
  static final int AV_TYPE = 0;
  static final int FW_TYPE = 1;
  static final int AS_TYPE = 2;
  private static final List TYPES = Arrays.asList(new String[] {"AV", "FW", "AS"});

  // Product capabilities, as the features column names them
  static final String _ActiveProtect = "ActiveProtect";
  static final String _UpdateDefs = "UpdateDefs";
  static final String _FirewallOn = "FirewallOn";
  static final String _FirewallOff = "FirewallOff";
  static final String _FirewallAllowApp = "FirewallAllowApp";
  static final String _FirewallBlockApp = "FirewallBlockApp";
  static final String _FirewallAllowPort = "FirewallAllowPort";
  static final String _FirewallBlockPort = "FirewallBlockPort";

  /**
   * One map per type, indexed by AV_TYPE, FW_TYPE and AS_TYPE. LinkedHashMap keeps vendors in the
   * order the CSV first names them.
   */
  private Map[] vendors = {new LinkedHashMap(), new LinkedHashMap(), new LinkedHashMap()};  // name -> Vendor, per type
  private Map products = new HashMap();                                          // OPSWAT product ID -> <Product>

  static OESISSupport loadInspectorSupport(String name) {
    // The resource is looked up next to this class, for example name "x" reads x.csv.
    InputStream in = OESISSupport.class.getResourceAsStream(name + ".csv");
    if (in == null) {
      throw new IllegalArgumentException("No product support data for " + name);
    }
    OESISSupport support = new OESISSupport();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      // The first line holds the column names and is never parsed as a product.
      reader.readLine();  // column names
      String line;
      while ((line = reader.readLine()) != null) {
        // Blank lines are skipped. Every other line must have at least six fields.
        if (line.length() != 0) support.add(CSVParser.parseLine(line));
      }
      reader.close();
    }
    catch (IOException e) {
      throw new IllegalStateException("Cannot read product support data for " + name + ": " + e);
    }
    return support;
  }

  private void add(String[] fields) {
    // The type column must be AV, FW or AS. Its position in TYPES is the matching *_TYPE index.
    Map typeVendors = vendors[TYPES.indexOf(fields[0])];
    Vendor vendor = (Vendor) typeVendors.get(fields[1]);
    if (vendor == null) {
      vendor = new Vendor(fields[1]);
      typeVendors.put(fields[1], vendor);
    }
    // A vendor lists each product ID only once, in first-seen order.
    if (!vendor.productIDs.contains(fields[2])) vendor.productIDs.add(fields[2]);

    // One product ID can hold several products, from one or more vendors. getSubProducts separates
    // them by vendor.
    List idProducts = (List) products.get(fields[2]);
    if (idProducts == null) {
      idProducts = new ArrayList();
      products.put(fields[2], idProducts);
    }
    // Features are split on single spaces, so the column reads like "UpdateDefs ActiveProtect".
    idProducts.add(new Product(fields[1], fields[3], fields[4], fields[5].split(" ")));
  }

  Vendor[] getVendors(int type) {
    // Vendors come back in CSV order.
    return (Vendor[]) vendors[type].values().toArray(new Vendor[vendors[type].size()]);
  }

  /** The products of the vendor under an OPSWAT product ID. */
  Product[] getSubProducts(String productID, String vendorName) {
    // An unknown product ID gives an empty array, never null.
    ArrayList list = new ArrayList();
    List idProducts = (List) products.get(productID);
    for (int i = 0; idProducts != null && i < idProducts.size(); i++) {
      Product p = (Product) idProducts.get(i);
      if (p.getVendor().equals(vendorName)) list.add(p);
    }
    return (Product[]) list.toArray(new Product[list.size()]);
  }

  static class Vendor {
    private String name;
    private List productIDs = new ArrayList();

    Vendor(String name) {
      this.name = name;
    }

    String getName() {
      return name;
    }

    /** The OPSWAT product IDs that this vendor lists. */
    String[] getProductIDs() {
      // IDs are returned in the order the CSV first lists them for this vendor.
      return (String[]) productIDs.toArray(new String[productIDs.size()]);
    }

    public String toString() {
      return name;
    }
  }

  static class Product {
    private String vendor;
    private String name;
    private String version;
    private List features;

    Product(String vendor, String name, String version, String[] features) {
      this.vendor = vendor;
      this.name = name;
      this.version = version;
      this.features = Arrays.asList(features);
    }

    String getName() {
      return name;
    }

    String getVendor() {
      return vendor;
    }

    /** "name|version", as the profile stores it. */
    String getID() {
      // Example: name "X" and version "2.0" give "X|2.0", the value stored under the *_product
      // keys.
      return name + "|" + version;
    }

    /**
     * The capability must match a features word exactly, such as OESISSupport._UpdateDefs.
     */
    boolean canFeature(Object capability) {
      return features.contains(capability);
    }

    public String toString() {
      return name + " " + version;
    }
  }
}
