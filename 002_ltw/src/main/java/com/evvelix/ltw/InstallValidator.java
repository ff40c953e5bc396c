/*
 * Checks the install form sent in an HTTP request and returns a list of error messages, empty when
 * nothing is wrong. Only a WebSphere install request is checked, and only for a folder that is
 * present and has no spaces.
 */
package com.evvelix.ltw;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class InstallValidator {
	public InstallValidator(){}

	public ArrayList validate(HttpServletRequest req, String serverType)
	{
		ArrayList errors = new ArrayList();
		
		String nextAction = req.getParameter("nextAction");
		if(nextAction != null && nextAction.equals("install")) {
			//Validate if install was started
			if(InstallConstants.WAS.equals(serverType)) {//Validate values for websphere
				String installFolder = req.getParameter("wasInstallFolder");
				if(installFolder == null || installFolder.length() == 0){
					errors.add("Install folder cannot be empty.");
				} else {
					if(installFolder.indexOf(' ') != -1){
						errors.add("Install folder cannot have any spaces.");						
					}
				}
			} 
		}		
		
		return errors;		
	}
}
