/*
 * Checks whether a file carries a valid code signature from an expected signer. IsValid picks, by
 * OS and file extension, either a native verifier loaded through loadLib (IsValidJNI) or the
 * Java-only check IsValidProprietary. The Java-only check reads a CodeSignTlv from the catalog set
 * by SetCatalog or from the file itself. It then verifies the SHA1withRSA signature over the file
 * bytes, matches the signer's common name, and validates the certificate chain against the JRE
 * cacerts trust store. Finally it compares the file timestamp with the kill date and checks the
 * signing certificate was valid at that timestamp. The catalog path in m_strCatalog is the only
 * shared state, and it changes where both the TLV and the signed bytes come from.
 */
package GalveLio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VerifyFileSignatureJava {
	 
	  /**
	   * Stays null until SetCatalog succeeds; when set, IsValidProprietary takes the TLV from this
	   * catalog instead of from the file, and hashes the whole file read by BinaryFile.Read.
	   */
	  private String m_strCatalog = null;      
	  /**
	   * Base name of the native verifier; loadLib adds ".dll" or ".so" and looks for it under the
	   * "/GalveLio/" resource folder.
	   */
	  private static final String JNIVERIFY = "jniverify";
	  private LogInterface m_logger = null;
	  /**
	   * The logger may be null, in which case log and debuglog do nothing.
	   */
	  public VerifyFileSignatureJava(LogInterface logger) {
		    
		 m_logger = logger;
	  }
	  public VerifyFileSignatureJava() {
	  }

	  private void log(String log) {
		  if (m_logger != null) {
			 m_logger.log(log);
		  }
	  }

	  private void debuglog(String log) {
		  if (m_logger != null) {
			  m_logger.debuglog(log);
		  }
	  }
	  

	  /*****************************************************************************
	   * @docRoot user
	   * <p>Sets the path to the catalog file</p>
	   * 
	   * @param catalogPath Path to the catalog file
	   * @throws FileNotFoundException If the catalog path set is invalid
	   * @throws IllegalArgumentException If a null string is passed it
	   ****************************************************************************/
	  public void SetCatalog(String catalogPath) throws IllegalArgumentException, FileNotFoundException {
	    
	    if (null == catalogPath){
	      throw new IllegalArgumentException("Catalog Path must not be null");
	    }

	    // Existence is checked only here; the catalog is read later, so a file removed after this
	    // call surfaces as an exception from ExtractTlv_Catalog.
	    File f = new File(catalogPath);
	    
	    if (false == f.exists()) {
	    	throw new FileNotFoundException("Catalog files does not exist");
	    }
	    this.m_strCatalog = new String(catalogPath);
	  }

	  
	  /**
	   * Windows always uses the native check and Linux always the Java-only check. On Mac only
	   * paths ending in ".sh" use the Java-only check, so "/x/run.sh" goes to IsValidProprietary
	   * while "/x/App" goes to IsValidJNI. Any other OS logs and returns false without checking
	   * anything.
	   */
	  public boolean IsValid(String path, String commonName, long killDate)  throws IllegalArgumentException, FileNotFoundException,Exception{
		  
		  boolean isProprietary = true;
		  
		  // Windows and Mac (except shell scripts) use the native library, Linux and Mac shell scripts the proprietary check.
		  if (WhichOs.isOsWindows()){
			  isProprietary = false;
		  } else if (WhichOs.isOsLinux()){
			  isProprietary = true;
		  }  else if (WhichOs.isOsMac()){
			  if (path.endsWith(".sh")) {
				  isProprietary = true;
			  } else {
				  isProprietary = false;
			  }
			  
		  }
		  else {
			  log("No signature checking on this OS");
			  return false;
		  }
		  
		  if (isProprietary) {
			  return this.IsValidProprietary(path, commonName, killDate);
		  } else {
			  return this.IsValidJNI(path, commonName, killDate);
		  }
	  }
	  /**
	   * A failure to extract or load the native library is logged and reported as an invalid file
	   * rather than thrown, so the JNI wrapper is constructed only once loading has not thrown.
	   */
	  public boolean IsValidJNI(String path, String commonName, long killDate){
		  try {
			  this.loadLib(JNIVERIFY);
		  } catch (Exception e) {
			  log("loadLib Exception " + e);
			  return false;
		  }
		  VerifyFileSignatureJNI verifyI = new VerifyFileSignatureJNI();
		  return verifyI.IsValid(path, commonName, killDate);
	  }
	  

	  /**
	   * Copies the library resource to java.io.tmpdir under a name prefixed with the current time,
	   * then loads it by absolute path, as System.load requires. For example, on Windows
	   * "jniverify" becomes resource "/GalveLio/jniverify.dll", written as "<time>jniverify.dll".
	   * On OSes other than Windows and Mac it returns without loading anything.
	   */
	  private void loadLib(String basename) throws IOException {
		  String filename = null;
		  if (WhichOs.isOsWindows()) {
			  filename = basename + ".dll";
		  } else if (WhichOs.isOsMac()){
			  filename = basename + ".so";
		  } else {
			  return;
		  }

		  String resname = "/GalveLio/" + filename;
		  Calendar now = Calendar.getInstance();
		  SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddhhmmssS");
		  String time = sf.format(now.getTime());
		  String outFile = time + filename;
		  InputStream in = this.getClass().getResourceAsStream(resname);
		  File f = new File(System.getProperty("java.io.tmpdir") + File.separatorChar + outFile);
		  OutputStream out = new FileOutputStream(f);
		  byte[] buf = new byte[1024];
		  int len;
		  // InputStream.read returns -1 at end of stream, so the loop copies each chunk of up to
		  // 1024 bytes until then.
		  while ((len = in.read(buf)) >= 0){
			  out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
		  // load the lib
		  System.load (f.getAbsolutePath());
	  }

	  /*****************************************************************************
	   * @docRoot user 
	   * <p>Verify the file signature</p>
	   * @param path Full patch to file to verify
	   * @param acceptableCommonName	Common Name in certificate which this file is required to be signed by
	   * @param killDate Killdate expressed as a unix time value
	   * @return true if the file is signed by a signer with the given common name and the signer certificate has not expired
	   * @throws FileNotFoundException
	   * @throws IllegalArgumentException
	   ****************************************************************************/
	  public boolean IsValidProprietary(String path, String acceptableCommonName, long killDate) throws IllegalArgumentException, FileNotFoundException {
		  	  

	    boolean isValid = false;

	    CodeSignTlv codeSignTlv = null;

	    Certificate sigCert = null;
	    Certificate imCert = null;

	    SignFile signFile = null;
	    byte[] binary = null;

	    Signature sig = null;
	    
	    // The checks run in a fixed order: TLV present and well formed, signature and certificate
	    // present, signature verifies, common name matches, chain validates, timestamp not before
	    // the kill date, certificate valid at that timestamp. The first failure returns false.
	    try {
	      if (null == path){
	    	throw new IllegalArgumentException("Path variable must not be null");
	      }

	      isValid = false;
	      codeSignTlv = null;
	      
	      
	      // With a catalog the TLV comes from the catalog file; otherwise SignFile extracts the
	      // TLV embedded in the file at path.
	      if (null != this.m_strCatalog) {
	        
	        log("Extracting TLV from catalog");

	        codeSignTlv = this.ExtractTlv_Catalog();
	      } else {
	        
	    	log(new StringBuffer().append("Extracting TLV from file ").append(path).toString());

	        codeSignTlv = this.ExtractTlv_File(path);
	        
	      }

	      if (null == codeSignTlv){
	        // File is missing a TLV field
	    	log("File contains no TLV");
	        return false;
	      } else {
	    	// A TLV whose own IsValid reports a bad structure is rejected before any of its fields
	    	// are read.
	    	if (!codeSignTlv.IsValid()) {
	    		log("Invalid signature structure attached to file");
	    		return false;
	    	}
	      }

	      byte[] scratchSig = codeSignTlv.GetSignature(path);
	      byte[] scratchCert = codeSignTlv.GetCert();
	      byte[] scratchImCert = null;


	      if (null == scratchSig){
	    	log("TLV contains no signature");
	        return false;
	      } else {
	        log(new StringBuffer().append("TLV signature length ").append(scratchSig.length).toString());
	      }

	      if (null == scratchCert){
	    	log("TLV contains no certificate");
	        return false;
	      }else {
	        log(new StringBuffer().append("TLV certificate length ").append(scratchCert.length).toString());
	      }


	      // The intermediate certificate is optional; when absent, the certificate path later
	      // holds only the signing certificate.
	      scratchImCert = codeSignTlv.GetImCert();

	      
	      // A certificate that fails to parse is only logged here, and processing continues with
	      // whatever was assigned before the failure.
	      try {
	        
	        sigCert = this.GenerateCertificate(scratchCert);
	        if (null != scratchImCert) {
	          imCert = this.GenerateCertificate(scratchImCert);
	        }

	      } catch (CertificateException ce) {
	          log("GenerateCertificate threw CertificateException " + ce);

	      }

	      binary = null;
	      // signFile is created in both branches because the non-catalog branch later reads the
	      // timestamp from it. Open must run before GetBinary and GetTimestamp.
	      signFile = new SignFile();
	      // If we are using a catalog we need to take the file and use all the bytes
	      if (null == this.m_strCatalog){
	    	  
	    	log(new StringBuffer().append("Opening file: ").append(path).toString());    
	    	  
	        signFile.Open(path);      
	        binary = signFile.GetBinary();
	        log(new StringBuffer().append("File binary has length ").append(binary.length).toString());

	      } else {
	        try {
	          binary = BinaryFile.Read(path);
	        } catch (Exception e){
	        	log(new StringBuffer().append("Error ").append(e.getMessage()).append(" reading " ).append(path).toString());
	        	return false;        
	        }
	      }

	      try {

	        // Java algorithm names are matched case-insensitively, so this resolves to the
	        // standard SHA1withRSA signature. It is verified with the signing certificate's public
	        // key over the bytes gathered above.
	        sig = Signature.getInstance("Sha1withRSA");

	        sig.initVerify(sigCert.getPublicKey());

	        sig.update(binary);

	       isValid = sig.verify(scratchSig);

	        if (!isValid) {
	          log(new StringBuffer().append(path).append(" failed code signature validation").toString());
	          return isValid;
	        }

	      } catch (NoSuchAlgorithmException e){
	        log("NoSuchAlgorithmException " + e);
	        isValid = false;
	        return isValid;
	      } catch (InvalidKeyException e){
	    	  log("InvalidKeyException " + e);
	        isValid = false;
	        return isValid;
	      } catch (SignatureException e){
	    	  log("SignatureException " + e);  
	        isValid = false;
	        return isValid;
	      }

	      
	      isValid = this.CheckSigner(sigCert, acceptableCommonName);
	     
	      if (!isValid) {
	        log("Validation failed because common name did not match");
	        return isValid;
	      }

	      
	      // Runs after the signature and name checks, so the cacerts store is only loaded for
	      // files that already verified.
	      isValid = this.ValidateCertificate(sigCert, imCert, path);
	      if (!isValid) {
	        return isValid;
	      }

	      isValid = false;

	      long timeStamp = 0;
	      if (null != this.m_strCatalog){
	        // get the timestamp from the correct location when it is implemented
	          throw new CodeSignException("Getting timestamp from catalog file not implemented");
	      } else {
	        timeStamp = signFile.GetTimestamp();
	        // A timestamp of 0 is treated as "could not be read" and fails validation.
	        if (0 == timeStamp){
	          log("Error getting timestamp.");
	          return isValid;
	        }
	      }

	      // Only a timestamp strictly earlier than killDate is rejected: with killDate 1000,
	      // timestamp 999 fails while 1000 passes on.
	      if( timeStamp < killDate) {
	    	  log("Timestamp indicates this should not be loaded/launched (killdate)");
	        return isValid;
	      }

	      /* Java dates have millisecond resolution, Unix times have second resolution */
	      Date tsDate = new Date(timeStamp * 1000);

	      // Validity is checked at the signing time, not now, so a certificate that has since
	      // expired still passes if it was valid when the file was stamped. For example, a
	      // timestamp of 1,600,000,000 seconds becomes a Date of 1,600,000,000,000 ms.
	      X509Certificate sigX509 = (X509Certificate)sigCert;

	      try {
	        sigX509.checkValidity(tsDate);
	      } catch (Exception e) {
	        log("CertPathValidatorException " + e.getMessage());
	        
	        // varying exceptions can be tought.
	        isValid = false;
	        return isValid;
	      }

	      isValid = true;

	      return isValid;
	    } catch (FileNotFoundException noFileEx) {
	    	
	    	// A missing file is the one failure handed back to the caller; a CodeSignException
	    	// becomes a false result.
	    	log("IsValid FileNotFoundException " + noFileEx);  
	    	
	      throw noFileEx;
	    } catch (CodeSignException ce) {
	    	log(new StringBuffer().append("When validating signature a CodeSignException ").append("occurred ").append(ce).toString());

	      isValid = false;
	    }
	    return isValid;
	  }


	  /*****************************************************************************
	   * @docRoot user <p>Extracts the code sign tlv from the catalog file</p>
	   *
	   * @return CodeSignTlv scratch tlv which will be used to retreive specific fields
	   * @throws FileNotFoundException
	   ****************************************************************************/
	  private CodeSignTlv ExtractTlv_Catalog() throws FileNotFoundException {
	    // The whole catalog file is handed to SetCodeSignTlv, so this always returns an object,
	    // and the caller's structure check decides whether it is usable.
	    CodeSignTlv ct = new CodeSignTlv(this.m_logger);
	    debuglog(new StringBuffer().append("Extract tlv from file: ").append(m_strCatalog).toString());
	    byte[] tlvbytes = null;
	    tlvbytes = BinaryFile.Read(m_strCatalog);
	    ct.SetCodeSignTlv(tlvbytes);
	    return ct;
	  }

	  /**
	   * Opens the file with SignFile and returns its tlv
	   * @param path
	   * @return CodeSignTlv 
	   * @throws FileNotFoundException
	   * @throws CodeSignException
	   */
	  private CodeSignTlv ExtractTlv_File(String path) throws FileNotFoundException, CodeSignException{
	    // May return null when SignFile finds no TLV, which the caller treats as an unsigned file.
	    CodeSignTlv ct = null;

	    try {
	      SignFile sf = new SignFile(m_logger);
	      sf.Open(path);
	      ct = sf.GetTlv();
	    } catch (FileNotFoundException e) {
	      // nothing to do but rethrow
	      throw e;
	    }catch (CodeSignException cse) {
	      // nothing to do but rethrow
	      throw cse;
	    }
	    return ct;
	  }

	  /*****************************************************************************
	   * @docRoot user 
	   * <p>The typical usage of this function is to be passed the byte array
	   * corresponding to retrieved from the CodeSign Tlv.</p>
	   * @param rawCertByte[]
	   * @return A certificate object. If having problem creating the certificate object, throws
	   * CertificateException
	   * @throws IllegalArgumentException if the passed in byte[] is null
	   * is null.
	   ****************************************************************************/
	  private Certificate GenerateCertificate(byte[] rawCertByte) throws IllegalArgumentException, CertificateException {
	    
	    if (null == rawCertByte){
	      throw new IllegalArgumentException("Cert byte array must not be null");
	    }

	    Certificate cert = null;
	    
	    try {

	      cert = null;
	      
	      ByteArrayInputStream bais = new ByteArrayInputStream(rawCertByte);
	      
	      // Parses one X.509 certificate from the bytes; a CertificateException from malformed
	      // input is passed to the caller unchanged.
	      CertificateFactory cf = CertificateFactory.getInstance("X.509");

	      cert = cf.generateCertificate(bais);
	      
	    }catch(CertificateException ce){
	    	throw ce;
	    }
	    
	    return cert;
	  }

	  /**
	   * Takes the first "CN=" in the subject DN string and cuts its value. For "CN=Build Key,
	   * O=Org", subIndex is 3 and the next comma is at 12, giving "Build Key". A value starting
	   * with a double quote ends at the next quote, so commas inside quotes are kept. The match
	   * against acceptableCommonName is exact and case-sensitive.
	   */
	  private boolean CheckSigner(Certificate cert, String acceptableCommonName) {

		   boolean signerIsOk = false;
		   
		   X509Certificate x509Cert = (X509Certificate)cert;
		   
		  Principal cnName = x509Cert.getSubjectDN();
		  String sName = cnName.getName();
		  debuglog(new StringBuffer().append("certificate SubjectDN name is:").append(cnName.getName()).toString());
		  int cnIndex = sName.indexOf("CN=");
	
		  if (cnIndex == -1){
	    	debuglog("CN not found.");
	    	signerIsOk = false;
	    	return signerIsOk;
		  }

		  String CN_EQUALS = "CN=";
		  int subIndex = cnIndex + CN_EQUALS.length();
		  // We have a substring starting with CN=
		  String cnStr = null;
		  String DOUBLE_QUOTE = "\"";
		 
		  int endIndex = 0;
		  int qtInd = sName.indexOf(DOUBLE_QUOTE, subIndex);
		  // only a quote that opens the CN value itself quotes it
		  if (subIndex == qtInd){
	    	subIndex = qtInd + DOUBLE_QUOTE.length();
	    	endIndex = sName.indexOf(DOUBLE_QUOTE, subIndex);
		  }
		  else{
	    	endIndex = -1;

		  }
		  // Also reached when an opening quote has no closing quote, in which case the value ends
		  // at the next comma after the quote, or at the end of the string.
		  if (-1 == endIndex){
	    
	    	endIndex = sName.indexOf(",", subIndex);
	    	if (-1 == endIndex){
	    		endIndex = sName.length();
	    	}
		  }      
		  
		  cnStr = sName.substring(subIndex, endIndex);

		  int cnd = acceptableCommonName.compareTo(cnStr);
		  
		   if (cnd == 0) {
		     
			   signerIsOk = true;
		   }
		 
		  return signerIsOk;

	  }

	  /**
	   * Builds a PKIX path from the signing certificate plus the optional intermediate and checks
	   * it against every trusted-certificate entry in the JRE cacerts store. Any failure other
	   * than the accepted expiry is logged and returns false.
	   */
	  private boolean ValidateCertificate(Certificate cert, Certificate caCert, String path) throws IllegalArgumentException {
	    boolean isValid = false;
	    
	    if (null == cert){
	      throw new IllegalArgumentException("Cert must not be null");
	    }

	    CertificateFactory cf;
	    try {
	    	
	      cf = CertificateFactory.getInstance("X509");

	      List<Certificate> certList = new ArrayList<Certificate>();
	      certList.add(cert);
	      
	      if (null != caCert) {
	        certList.add(caCert);
	      }

	      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
	      String fileSeparator = System.getProperty("file.separator");
	      String filename = System.getProperty("java.home") + fileSeparator
	          + "lib" + fileSeparator + "security" + fileSeparator
	          + "cacerts";
	      // Loading with a null password skips the keystore integrity check; the trusted
	      // certificates are still readable.
	      ks.load(new FileInputStream(filename), null);

	      debuglog(new StringBuffer().append("cacerts path ").append(filename).toString());

	      // Trust these certificates
	      Enumeration<String> aliases = ks.aliases();

	      Set<TrustAnchor> ks_allcerts = new HashSet<TrustAnchor>();

	      while (aliases.hasMoreElements()) {
	        
	        String alias = aliases.nextElement();
	        
	        // Only trusted-certificate entries become anchors; private-key entries in cacerts are
	        // ignored.
	        if (ks.isCertificateEntry(alias)) {
	          
	          X509Certificate cert1 = (X509Certificate) ks.getCertificate(alias);          
	          
	          ks_allcerts.add(new TrustAnchor(cert1, null));

	        }

	      }
	      
	      /* The cert path holds the signing cert followed by the intermediate cert, if any */
	      
	      CertPath certPath = cf.generateCertPath(certList); 
	      PKIXParameters params = new PKIXParameters(ks_allcerts);
	    		  
	      // Revocation is not checked, so no CRL or OCSP lookup is made during validation.
	      params.setRevocationEnabled(false);
	      
	      CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
	      
	      try {
	    	  
	    	  cpv.validate(certPath,params);
	      } catch (CertPathValidatorException cpve) {
	    	  
	    	 Class c =  cpve.getCause().getClass();
	    	 
	    	 String className = c.getName();
	    	 
	    	 // an expired certificate in the path is accepted here
	    	 if (-1 == className.indexOf("CertificateExpiredException")) {
	    		 throw cpve;
	    	 }
	    	  
	      }
	             
	      isValid = true;
	      return isValid;
	    } catch (CertPathValidatorException cpve) {
	    	log("CertPathValidatorException " + cpve);
	    } catch (Exception e) {
	    	  
	      log("ValidateCertificate Exception " + e);
	    }
	    isValid = false;
	    return isValid;
	  }
	  
	 /**
	  * Loads the bytes as a PKCS12 store with no password and returns the certificate of a key
	  * entry; when several exist, the last one enumerated wins. Any failure is logged and yields
	  * null.
	  */
	 private Certificate getCertificateFromPKCS(byte[] pkcs12) {
		  Certificate keyCertificate = null;
		  
		  try {
			  boolean alreadyThere = false;
			  KeyStore keyStore = KeyStore.getInstance("PKCS12");
			   keyStore.load(new ByteArrayInputStream(pkcs12), null);
			   
			   Enumeration<String> aliases = keyStore.aliases();
			   while(aliases.hasMoreElements()) {
				   String alias = aliases.nextElement();
				   if(keyStore.isKeyEntry(alias)) {
					   if(alreadyThere) {
						   log("More than one key exists in the PKCS12 certificate");
					   }
					   keyCertificate = keyStore.getCertificate(alias);
				   }
			   }
		  } catch(Exception e) {
			  log("Failed in retreiving private key: " + e.getMessage());
		  }
		  return keyCertificate;
	  }
	  
	  
	 /**
	  * Drops the last dot in the whole path and appends ".ctl": "dir/app.jar" becomes
	  * "dir/appjar.ctl" and "tool" becomes "tool.ctl". A dot in a directory name counts too, so
	  * "v1.2/tool" becomes "v12/tool.ctl".
	  */
	 public static String MakeCatFilePath(String path) {
		 String catPath = path;
		 int ndot = catPath.lastIndexOf('.');
		 if (ndot != -1) {
			 String part1 = catPath.substring(0,ndot);
			 String part2 = catPath.substring(ndot+1);
			 catPath = part1+part2;
		 }
		 catPath = catPath+".ctl";
		 return catPath;
	 }

}
