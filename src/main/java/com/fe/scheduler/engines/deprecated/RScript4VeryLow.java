/*
 * Declares the rscript4verylow task type on the Rscript base, adding its form fields at
 * construction and printing any failure.
 */
package com.fe.scheduler.engines.deprecated;

import com.fe.scheduler.group.RScriptScheduledTask;

public class RScript4VeryLow extends RScriptScheduledTask 
{

	public RScript4VeryLow()
	{
		super("Simulations (to be removed)","rscript4verylow");
			try
			{
				addFormFields(getMyFields());
			}
		  
		  	catch (Exception e) 
		  	{
					e.printStackTrace();
			}
	}
}
