/*
 * Collects the values of the declared REST parameters from a request into a shared variable map.
 * They come from the path template, the query string, the headers, or a form body. The constructor
 * reads the {name} variables from the path and keeps only the template parameters found there.
 * eval with a Matcher fills the template variables, the other eval overloads fill header and query
 * parameters, and readParametersFromContent reads form bodies. checkValues sees only what those
 * calls stored before it. Values are converted through RestExecHelper.translateValue, and
 * repeating parameters are stored as JSON arrays.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.HttpException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.ParameterStyle;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;
import emds.util.Base64Binary;
import emds.util.StreamHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ParameterReader
{
  static Logger logger = Logger.getLogger("emds.runtime.http.rest");

  /**
   * DiskFileItemFactory keeps a multipart item of up to this many bytes in memory and writes
   * larger items to the temp directory.
   */
  static final int PARAMETER_SIZE_THRESHOLD = 32768;

  /**
   * parameters keeps the declaration order used by the eval loops; parameterMap indexes the same
   * entries by name, and with duplicate names the later entry wins the map slot.
   */
  private List<Parameter> parameters;
  private Map<String,Parameter> parameterMap;
  /**
   * Template variable names in the order they appear in the path; this order must match the
   * capturing groups used by eval(vars, matcher).
   */
  private List<String> templateVars = new ArrayList<String>();

  /**
   * Needed only when a multipart field belongs to a parameter of type "message"; it must be set
   * before such a request is read.
   */
  private RestSerializerBuilder restSerializerBuilder;

  /**
   * Scans the path for {name} segments; for example, "/Person/{ident}/addr/{no}" yields ident and
   * then no. A '{' resets the start position, so with nested braces the inner name is taken.
   */
  public ParameterReader(List<Parameter> parameters, String path)
  {
    int startPos = 0;

    for(int index = 0; index < path.length(); index++)
    {
      char ch = path.charAt(index);
      if(ch == '{')
        startPos = index + 1;
      else if(ch == '}')
      {
        String parName = path.substring(startPos, index);
        templateVars.add(parName);
      }
    }

    // init runs after the scan because it drops template parameters whose names are not in
    // templateVars.
    init(parameters);
  }

  /**
   * Without a path, templateVars stays empty, so init drops every template-style parameter.
   */
  public ParameterReader(List<Parameter> parameters)
  {
    init(parameters);
  }

  public void setRestSerializerBuilder(RestSerializerBuilder restSerializerBuilder)
  {
    this.restSerializerBuilder = restSerializerBuilder;
  }

  private void init(List<Parameter> parameters)
  {
    this.parameters = new ArrayList<Parameter>(parameters.size());
    parameterMap = new HashMap<String,Parameter>();
    for(Parameter parameter : parameters)
    {
      if(ParameterStyle.template == parameter.getStyle())
      {
        String parName = parameter.getName();
        if(templateVars.contains(parName))
          add(parameter);

      }
      else
        add(parameter);
    }
  }

  private void add(Parameter parameter)
  {
    this.parameters.add(parameter);
    this.parameterMap.put(parameter.getName(), parameter);
  }

  /**
   * Only a null value counts as missing; an empty string passes. The first required parameter
   * without a value fails the request with status 400.
   */
  public void checkValues(Map<String,Object> vars)
      throws EpiBaseException
  {
    for(Parameter parameter : parameters)
    {
      if(parameter.isRequired())
      {
        String name = parameter.getName();
        if(vars.get(name) == null)
        {
          String errMsg = "Required Parameter " + name + " has no value";
          throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, errMsg);
        }
      }
    }
  }

  public void eval(Map<String,Object> vars, String uriExt, String uriQuery, HttpServletRequest req)
  {
    Map<String, Object> queryValues = parseQuery(uriQuery);
    eval(vars, uriExt, queryValues, req);
  }

  /**
   * A repeating header gathers all its occurrences into a JSON array; a single header goes through
   * translateValue. A conversion failure is logged and leaves the variable unset.
   */
  private void readHeaderValue(Map<String,Object> vars, Parameter parameter, HttpServletRequest req)
  {
    String parName = parameter.getName();
    if(parameter.isRepeating())
      setHeaderValues(vars, parameter, req.getHeaders(parName));
    else
    {
      try
      {
        String svalue = req.getHeader(parName);
        if("dateTime".equals(parameter.getType()))
        {
          // An absent dateTime header falls back to the parameter's default value before parsing,
          // and a parse result of null stores nothing.
          if(svalue == null)
            svalue = parameter.getDefaultValue();
          XMLGregorianCalendar value = HttpDateTimeParser.parseDateTimeHeader(svalue);
          if(value != null)
            vars.put(parName, value);
        }
        else
          setValue(vars, parameter, svalue);
      }
      catch(Exception e)
      {
        logger.log(Level.SEVERE, parName + " has invalid value " +
                   req.getHeader(parName), e);
      }
    }
  }

  /**
   * Handles header and query parameters only; template parameters are filled by eval(vars,
   * matcher).
   */
  @SuppressWarnings("unchecked")
  public void eval(Map<String,Object> vars, String uriExt, Map<String, Object> queryValues, HttpServletRequest req)
  {
    for(Parameter parameter : parameters)
    {
      String parName = parameter.getName();

      switch(parameter.getStyle())
      {
        case header :
          readHeaderValue(vars, parameter, req);
          break;
        case query :
        {
          // remove takes each declared value out of queryValues, so once the loop ends the map
          // holds only the names no parameter claimed.
          Object value = queryValues.remove(parName);
          if(parameter.isRepeating())
          {
            if(value == null)
              continue;
            List<String> values = (List<String>)value;
            if(values.isEmpty())
              continue;
            // A repeating query parameter arrives as the string list built by parseQuery; an
            // absent or empty list stores nothing.
            vars.put(parName, RestExecHelper.toJsonArray(values, parameter));
          }
          else
            vars.put(parName, value);
          break;
        }
        default :
          break;
      }
    }
  }

  /**
   * Splits the query on '&' and URL-decodes each name and value. For example, "tag=a&tag=b&x=1",
   * with tag repeating and x declared, gives tag the list [a, b] and x its translated value.
   * Undeclared names keep the raw decoded string.
   */
  public Map<String, Object> parseQuery(String uriQuery)
  {
    Map<String, Object> result = new HashMap<String, Object>();
    if(uriQuery != null && !uriQuery.isEmpty())
    {
      String[] pairs = uriQuery.split("&");
      for(String pair : pairs)
      {
        if(pair != null)
        {
          int ei = pair.indexOf('=');
          // A pair without '=', or one with an empty name such as "=x", is skipped.
          if(ei > 0)
          {
            String name = MyUrlDecoder.decode(pair.substring(0, ei));
            String sval = MyUrlDecoder.decode(pair.substring(ei + 1));
            Parameter par = parameterMap.get(name);
            if(par != null)
            {
              if(par.isRepeating())
                addValue(result, name, sval);
              else
                setValue(result, par, sval);
            }
            else
              result.put(name, sval);
          }
        }
      }
    }
    return result;
  }

  private boolean isRepeatingVar(String name)
  {
    Parameter par = parameterMap.get(name);
    return par != null && par.isRepeating();
  }

  /**
   * Appends to the name's list, creating the list on the first occurrence so that repeated names
   * accumulate in arrival order.
   */
  @SuppressWarnings("unchecked")
  private static void addValue(Map<String, Object> values, String name, String sval)
  {
    List<String> vlist = (List<String>)values.get(name);
    if(vlist == null)
      vlist = new ArrayList<String>();
    vlist.add(sval);
    values.put(name, vlist);
  }

  /**
   * Stores the translated value under the parameter name. A null result is not stored, and a
   * conversion error is only logged, so an earlier value for the same name survives.
   */
  private static void setValue(Map<String, Object> vars, Parameter parameter, String text)
  {
    try
    {
      Object value = RestExecHelper.translateValue(parameter, text);
      if(value != null)
        vars.put(parameter.getName(), value);
    }
    catch(EpiBaseException e)
    {
      logger.log(Level.SEVERE, e.getMessage());
    }
  }

  /**
   * With no header occurrences, nothing is stored, so checkValues can still report a missing
   * required header.
   */
  private static void setHeaderValues(Map<String, Object> vars, Parameter parameter, Enumeration<String> headerValues)
  {
    if(headerValues.hasMoreElements())
    {
      String jsonArray = RestExecHelper.toJsonArray(headerValues, parameter);
      vars.put(parameter.getName(), jsonArray);
    }
  }

  /**
   * Array form for servlet getParameterValues; null or empty input stores nothing.
   */
  private static void setQueryValues(Map<String, Object> vars, Parameter parameter, String[] values)
  {
    if(values == null || values.length == 0)
      return;

    String jsonArray = RestExecHelper.toJsonArray(values, parameter);
    vars.put(parameter.getName(), jsonArray);
  }

  private void setQueryValues(Map<String, Object> vars, Parameter parameter, List<String> values)
  {
    if(values == null || values.isEmpty())
      return;
    vars.put(parameter.getName(), RestExecHelper.toJsonArray(values, parameter));
  }

  /**
   * Group numbers follow templateVars order starting at 1, so the pattern must have one capturing
   * group per template variable, in path order. Slashes are decoded in each captured segment.
   */
  public void eval(Map<String,Object> vars, Matcher matcher)
  {
    int pos = 1;
    for(String name : templateVars)
    {
      String encodedValue = matcher.group(pos++);
      String value = MyUrlDecoder.decodeSlashes(encodedValue);
      vars.put(name, value);
    }
  }

  /**
   * Reads query-style parameters from a multipart or URL-encoded body, and header parameters from
   * the request headers. It returns the decoded body map after declared query parameters have been
   * removed, leaving the undeclared fields, or null when the body had no pairs.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> readParametersFromContent(Map<String,Object> vars,
      HttpServletRequest req)
      throws IOException, FileUploadException, EpiBaseException
  {
    Map<String, Object> parameterValues = null;

    if(ServletFileUpload.isMultipartContent(req))
      parameterValues = decodeMultipartFormValues(req);
    else
      parameterValues = decodeUrlEncodedValues(req);

    for(Parameter parameter : parameters)
    {
      String parName = parameter.getName();

      switch(parameter.getStyle())
      {
        case header :
        {
          readHeaderValue(vars, parameter, req);
          break;
        }

        case query :
        {
          // When the body yielded no map, values come from the servlet container's own parameter
          // handling instead.
          if(parameterValues == null)
          {
            if(parameter.isRepeating())
            {
              String[] values = req.getParameterValues(parName);
              setQueryValues(vars, parameter, values);
            }
            else
            {
              String value = req.getParameter(parName);
              setValue(vars, parameter, value);
            }
          }
          else
          {
            if(parameter.isRepeating())
            {
              List<String> values = (List<String>)parameterValues.remove(parName);
              setQueryValues(vars, parameter, values);
            }
            else
            {
              // Non-string entries, such as a Message or Base64Binary from a multipart body, are
              // stored unchanged; strings still go through translateValue.
              Object value = parameterValues.remove(parName);
              if(value instanceof String)
                setValue(vars, parameter, (String)value);
              else if(value != null)
                vars.put(parameter.getName(), value);
            }
          }
          break;
        }

        default :
          break;
      }
    }
    return parameterValues;
  }

  /**
   * Each multipart item is decoded by its declared parameter type: "message" items become a
   * Message from the serializer chosen by the item's content type, "binary" items are wrapped raw,
   * and anything else is read as text. Text items use the item's charset, or ISO-8859-1 when it
   * has none.
   */
  private Map<String, Object> decodeMultipartFormValues(HttpServletRequest request)
      throws IOException, FileUploadException, EpiBaseException
  {
    // Create a factory for disk-based file items
    String tempDirPath = System.getProperty("java.io.tmpdir");
    File tempDir = new File(tempDirPath);
    DiskFileItemFactory factory = new DiskFileItemFactory(PARAMETER_SIZE_THRESHOLD, tempDir);

    // Create a new file upload handler
    ServletFileUpload fileUpload = new ServletFileUpload(factory);

    // Parse the request
    List<FileItem> items = fileUpload.parseRequest(request);
    Map<String, Object> parameterValues = new HashMap<String, Object>(items.size() + 10);
    for(FileItem item : items)
    {
      String fieldName = item.getFieldName();
      String itemContentType = item.getContentType();
      Parameter par = parameterMap.get(fieldName);
      if(par != null && "message".equals(par.getType()))
      {
        MessageDeSerializer deserializer = restSerializerBuilder.buildDeSerializer(itemContentType);
        InputStream inputStream = item.getInputStream();
        String fileName = item.getName();
        Map<String, String> msgProps = new HashMap<String, String>();
        if(fileName != null)
        {
          // A file name starting with "=?" is treated as a MIME encoded word and decoded; if
          // decoding fails, a warning is logged and the raw name is kept.
          if(fileName.startsWith("=?"))
          {
            try
            {
              fileName = MimeUtility.decodeWord(fileName);
            }
            catch(ParseException e)
            {
              logger.log(Level.WARNING, "invalid encoded file name " + fileName, e);
            }
          }
          msgProps.put("FILENAME", fileName);
        }
        if(itemContentType != null)
          msgProps.put("Content-Type", itemContentType);
        Message msg = deserializer.createMessageFromStream(inputStream, msgProps, false);
        parameterValues.put(fieldName, msg);
      }
      else if(par != null && "binary".equals(par.getType()))
      {
        Base64Binary value = new Base64Binary(StreamHelper.readContent(item.getInputStream()));
        parameterValues.put(fieldName, value);
      }
      else
      {
        String charset = null;
        if(itemContentType != null && !itemContentType.isEmpty())
        try
        {
          ContentType ct = new ContentType(itemContentType);
          charset = ct.getParameter("charset");
        }
        catch(ParseException e)
        {
          // A text item whose content type cannot be parsed aborts the whole request rather than
          // guessing a charset.
          throw new TechnicalException("Parameter " + fieldName +
                                       " has invalid content-type " + itemContentType, false);
        }
        if(charset == null)
          charset = "ISO-8859-1";
        String value = StreamHelper.readTextContent(item.getInputStream(), charset);
        if(isRepeatingVar(fieldName))
          addValue(parameterValues, fieldName, value);
        else
          parameterValues.put(fieldName, value);
      }
      // Frees the item's memory or temp file once its value has been taken.
      item.delete();
    }
    return parameterValues;
  }

  /**
   * Reads the whole body as application/x-www-form-urlencoded pairs. The charset comes from the
   * request, defaulting to UTF-8, unlike the ISO-8859-1 default for multipart text.
   */
  private Map<String, Object> decodeUrlEncodedValues(HttpServletRequest request)
      throws IOException
  {
    InputStream inputStream = request.getInputStream();
    if(inputStream == null)
      return null;
    String charset = request.getCharacterEncoding();
    Map<String, Object> parameterValues = null;

    if(charset == null)
      charset = "UTF-8";

    String encodedParameters = StreamHelper.readTextContent(inputStream, charset);
    // An empty body returns null, which makes readParametersFromContent fall back to
    // req.getParameter.
    if(!encodedParameters.isEmpty())
    {
      String[] pairs = encodedParameters.split("&");
      parameterValues = new HashMap<String, Object>(pairs.length + 10);
      for(String pair : pairs)
      {
        int idx = pair.indexOf('=');
        // As in parseQuery, pairs without a name before '=' are dropped; repeating names collect
        // into lists.
        if(idx > 0)
        {
          String name = URLDecoder.decode(pair.substring(0, idx), charset);
          String val = URLDecoder.decode(pair.substring(idx + 1), charset);

          if(isRepeatingVar(name))
            addValue(parameterValues, name, val);
          else
            parameterValues.put(name, val);
        }
      }
    }
    return parameterValues;
  }

}
