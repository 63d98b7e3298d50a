/*
 * Prints a number with at most maxdecimal fraction digits, optionally scaled to kilobytes or
 * megabytes and with optional one-character decimal and grouping separators, and then skips the
 * body. The setters fill the fields before doStartTag, and reset restores the defaults after each
 * use.
 */
package com.welrelor.util.jsp.tags;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class NumberFormatTag
		extends TagSupport
	{
	double number ;
	int maxdecimal = 1 ;
	String thousands ;
	String decimal ;
	String unit ;
	
	public int doStartTag()
					throws JspException
		{
		try
			{
			// "kb" divides by 1024 and "mb" by 1048576 (1024 * 1024), and any other unit leaves
			// the number as it is, so 1536 with "kb" prints "1.5".
			if (unit != null)
				{
				if (unit.equals("mb"))
					number = number / 1048576.0 ;
				else if (unit.equals("kb"))
					number = number / 1024.0 ;
				}
			NumberFormat numberFormat = NumberFormat.getNumberInstance();

			// With the default of 1, the value 2.26 prints as "2.3".
			numberFormat.setMaximumFractionDigits(maxdecimal);

			// The new symbols start from the default locale, only the first character of decimal
			// and thousands is used, and an empty string throws StringIndexOutOfBoundsException.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols() ;
			if (decimal != null)
				symbols.setDecimalSeparator(decimal.charAt(0)) ;
			if (thousands != null)
				symbols.setGroupingSeparator(thousands.charAt(0)) ;
			if (numberFormat instanceof DecimalFormat)
				((DecimalFormat)numberFormat).setDecimalFormatSymbols(symbols) ;
			
			String res = numberFormat.format(number) ;
			super.pageContext.getOut().print(res) ;
						
			return SKIP_BODY ;
			}
		catch (Exception e)
			{
			e.printStackTrace() ;
			throw new JspException("NumberFormatTag: " + e) ;
			}
		}

	public void setMaxDecimals(String value)
		{
		maxdecimal = Integer.parseInt(value) ;
		}
		
	public void setThousandsPoint(String value)
		{
		thousands = value ;
		}

	public void setDecimalPoint(String value)
		{
		decimal = value ;
		}
		
	public void setUnit(String value)
		{
		unit = value ;
		}
		
	public void setNumber(Long value)
		{
		number = value.doubleValue() ;
		}

	public void setNumber(Integer value)
		{
		number = value.doubleValue() ;
		}

	public void setNumber(String value)
		{
		number = Double.parseDouble(value) ;
		}

	public int doEndTag()
		throws JspException
		{
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		unit = null ;
		decimal = null ;
		thousands = null ;
		maxdecimal = 1 ;
		number = 0 ;
		}
	}
