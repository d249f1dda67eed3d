/*
 * Declares the rscript4weather task type on the Rserve base, adding its form fields at
 * construction and printing any failure.
 */
package com.fe.scheduler.engines.deprecated;

import com.fe.scheduler.group.RServeScheduledTask;

public class RScript4Weather extends RServeScheduledTask
{

	public RScript4Weather()
	{
		super("Weather (RServe)","rscript4weather");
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
