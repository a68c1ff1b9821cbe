/*
 * Writes process variables out as HTTP response headers for the header-style parameters declared
 * for a response. The constructor keeps only those parameters. checkValues and writeParameters
 * look each one up by the variable name that RestHelper.makeVariableName derives from the header
 * name; when that variable is absent, writeParameters falls back to the declared default.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.ParameterStyle;
import emds.epi.decl.modell.wadl.RestHelper;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.XMLGregorianCalendar;

public class ParameterWriter
{
  private List<Parameter> headerParameters;

  public ParameterWriter(List<Parameter> parameters)
  {
    headerParameters = new ArrayList<Parameter>(parameters.size());
    for(Parameter par : parameters)
    {
      if(ParameterStyle.header == par.getStyle())
        headerParameters.add(par);
    }
  }

  /**
   * Compares the raw header name exactly, not the derived variable name.
   */
  public boolean hasHeaderVariable(String name)
  {
    for(Parameter par : headerParameters)
    {
      String headerName = par.getName();
      if(headerName.equals(name))
        return true;
    }
    return false;
  }

  /**
   * Only a required header whose derived variable is null fails; a declared default value is not
   * considered here.
   */
  public void checkValues(Map<String, Object> vars)
      throws ConfigurationException
  {
    for(Parameter parameter : headerParameters)
    {
      if(parameter.isRequired())
      {
        String headerName = parameter.getName();
        String varName = RestHelper.makeVariableName(headerName);
        if(vars.get(varName) == null)
          throw new ConfigurationException("No value set for required header " + headerName);
      }
    }
  }

  public void writeParameters(VariableContainer vars, HttpServletResponse response)
      throws ConfigurationException
  {
    for(Parameter par : headerParameters)
    {
      String headerName = par.getName();
      String varName = RestHelper.makeVariableName(headerName);
      Object value = vars.getVariable(varName);
      if(value == null)
        value = par.getDefaultValue();
      if(value != null)
      {
        // Content-Type goes through setContentType so the servlet response records it; this match
        // and the Content-Length match are case-sensitive.
        if("Content-Type".equals(headerName))
        {
          String stringValue = value.toString();
          response.setContentType(stringValue);
        }
        else if("Content-Length".equals(headerName))
        {
          String stringValue = value.toString();
          response.setHeader("Content-Length", stringValue);
        }
        else if(par.isRepeating())
        {
          // Set-Cookie is matched case-insensitively and emits one header line per value, because
          // cookies cannot share a comma-joined line. Other repeating headers are joined with
          // commas into one header.
          if("Set-Cookie".equalsIgnoreCase(headerName))
          {
            List<String> values = RestExecHelper.asStringList(value);
            for(String sval : values)
              response.addHeader(headerName, sval);
          }
          else
          {
            String values = RestExecHelper.asCommaSeparatedString(value);
            response.setHeader(headerName, values);
          }
        }
        else
        {
          String stringValue;
          // A non-repeating dateTime value is formatted by HttpDateTimeParser; every other value
          // is written with toString.
          if("dateTime".equals(par.getType()))
            stringValue = HttpDateTimeParser.formatDateTimeHeader((XMLGregorianCalendar)value);
          else
            stringValue = value.toString();
          response.setHeader(headerName, stringValue);
        }
      }
    }
  }

}
