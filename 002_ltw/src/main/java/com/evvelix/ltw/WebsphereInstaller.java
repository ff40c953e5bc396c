/*
 * Adapts the WebLogic installer for WebSphere by copying weaving jars from the web application
 * directory into an install directory and writing a generated aop.xml. The WAR path comes from
 * WeblogicInstaller's getWarPath. This class replaces the JSP package name and adds jar selection.
 * That selection depends on the Java runtime version and, on 1.4, on whether the IBM VM info marks
 * a 2004 or 2006 build. The two isIBM14 checks read java.vm.info on every call rather than caching
 * the result.
 */
package com.evvelix.ltw;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.servlet.ServletContext;

public class WebsphereInstaller extends WeblogicInstaller {

	protected String[] getJSPPackageName() {
		return new String[] { InstallConstants.WEBSPHERE_JSP_PACKAGE_NAME };
	}
    
    public void copyJars(ServletContext servletContext, String absoluteInstallPath) throws IOException 
    {
        String jreVersion = InstallerUtil.getJavaRuntimeVersion() + "";
    	
        File f = new File(absoluteInstallPath);
        // mkdir creates only the last path element, so this step succeeds only when the parent of
        // absoluteInstallPath already exists.
        if (!f.exists()) {
        	f.mkdir();
        }
        
        // On 1.4, the 1.4-specific jars are copied under the generic names EvveLixAspect.jar and
        // aspectjweaver.jar. The install directory then holds the same file names as on other
        // JREs.
        if ("1.4".equals(jreVersion)) {
	        String[] files = 
	        	new String[] { "AjPreProcessor.jar", "aspectwerkz-core-2.0.jar", "java14Adapter.jar" };
	        String path = getWarPath(servletContext);
	        for (int i = 0; i < files.length; i++) {
	        	String input = path + File.separator + files[i];
	            InstallerUtil.copyFile(
	            	new File(input), 
	            	new File(absoluteInstallPath + File.separator + files[i]));
	        }
        
	        // copy EvveLixAspect14.jar as EvveLixAspect.jar
	        String aspect14 = path + File.separator + "EvveLixAspect14.jar";
	        InstallerUtil.copyFile(
	            	new File(aspect14), 
	            	new File(absoluteInstallPath + File.separator + "EvveLixAspect.jar"));
	        
	        // copy aspectjweaver164.jar
	        String aspectweaver = path + File.separator + "aspectjweaver164.jar";
	        InstallerUtil.copyFile(
	            	new File(aspectweaver), 
	            	new File(absoluteInstallPath + File.separator + "aspectjweaver.jar"));
	        
		    
	        
	        
	        // This starts as the WAR path plus a separator, and a rad-suffixed file name is
	        // appended only for IBM 2004 or 2006 VMs. The copy below runs only in those cases, and
	        // it targets the same java14Adapter.jar name as the loop above.
	        String java14Adapter = path + File.separator;
        	
	        // If java.vm.info contains both markers, the 2004 file name is chosen.
	        if (isIBM14_2004JRE()) {
	        	java14Adapter += "java14Adapter.jar.rad2004";
	        } else if (isIBM14_2006JRE()) {
	        	java14Adapter += "java14Adapter.jar.rad2006";
	        }
	        
	        
	        if (isIBM14_2004JRE() || isIBM14_2006JRE()) {
		        InstallerUtil.copyFile(
		            	new File(java14Adapter), 
		            	new File(absoluteInstallPath + File.separator + "java14Adapter.jar"));
	        }
        } else {
	        // On any runtime other than 1.4, the two jars are copied under their own names, with
	        // no renaming.
	        String[] files = 
	        	new String[] { "EvveLixAspect.jar", "aspectjweaver.jar" };
	        String path = getWarPath(servletContext);
	        for (int i = 0; i < files.length; i++) {
	        	String input = path + File.separator + files[i];
	            InstallerUtil.copyFile(
	            	new File(input), 
	            	new File(absoluteInstallPath + File.separator + files[i]));
	        }
        } 
    }
    
    public void generateAOPXml(
			ServletContext servletContext, 
			String[] includes, 
			String[] excludes, 
			String targetClass, 
			String outputDir, 
			boolean showWeaveInfo, 
			boolean useExecutionData, 
			boolean excludeDatabase, 
			String dbName,
			boolean supportJsp)
		    throws IOException 
    {
        // All generation inputs are passed through unchanged, and outputDir only chooses where the
        // text is written.
        String aopXML = generateAOPXmlString(servletContext, includes, excludes, targetClass,
                showWeaveInfo, useExecutionData, excludeDatabase, dbName,supportJsp);
        
        
        
            
        // Unlike the mkdir in copyJars, mkdirs also creates any missing parent directories.
        if (!new File(outputDir).exists()) {
        	new File(outputDir).mkdirs();
        }
        System.out.println("Websphere aopXMLFolder:" + outputDir);
        FileWriter writer = new FileWriter(outputDir + File.separator + "aop.xml");
        // The finally block closes the writer even if write throws. FileWriter encodes the text
        // with the platform default charset.
        try {
            writer.write(aopXML);
        } finally {
            writer.close();
        }
    }
    
    /**
     * The result is true only when isIBM() holds and java.vm.info contains "-2004". An absent
     * property gives false.
     */
    public boolean isIBM14_2004JRE() { 
		boolean isIBM14_2004JRE = false;
		if (isIBM()) {
			String vminfo = System.getProperty("java.vm.info");
			if (vminfo != null && vminfo.indexOf("-2004") != -1) {
				isIBM14_2004JRE = true;
			}
		}
		return isIBM14_2004JRE;
    }
    
    /**
     * This follows the same rule as the 2004 check, but matches "-2006" in java.vm.info.
     */
    public boolean isIBM14_2006JRE() {
		boolean isIBM14_2006JRE = false;
		if (isIBM()) {
			String vminfo = System.getProperty("java.vm.info");
			if (vminfo != null && vminfo.indexOf("-2006") != -1) {
				isIBM14_2006JRE = true;
			}
		}
		return isIBM14_2006JRE;
    }
}
