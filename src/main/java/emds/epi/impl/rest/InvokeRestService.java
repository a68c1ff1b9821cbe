/*
 * A hand-run client that exercises a Person REST resource with GET, POST, PUT and DELETE requests,
 * plus a GET on a persons collection. Every helper builds its URL from the shared static baseURL,
 * opens its own HttpURLConnection, sends the request, prints the status and any body to the
 * console, and then disconnects. getXMLBytes produces the XML body that addPerson and updatePerson
 * send. main runs only the collection request.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.wadl.HTTPStatus;
import emds.util.MimeHelper;
import emds.util.SimpleDocumentWriter;
import emds.util.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.namespace.QName;

public class InvokeRestService
{
  /**
   * Root of every request URL; each helper appends its resource path, such as "/Person/" plus the
   * ident, to it.
   */
  static String baseURL = "http://localhost:8819/rest";
  static File directory = new File("D:/Orchestra/Scenarios/V4.5/Rest");

  /**
   * Reads one person; the response body is read and printed only for status 200, and any other
   * status prints just the code to stderr.
   */
  private static void getPerson(String ident)
      throws IOException
  {
    URL url = new URL(baseURL + "/Person/" + ident);
    URLConnection connection = url.openConnection();
    HttpURLConnection httpConnection = (HttpURLConnection)connection;
    httpConnection.setRequestMethod("GET");

    // getResponseCode sends the request and blocks until the status line arrives, so the request
    // method must be set before this call.
    int responseCode = httpConnection.getResponseCode();
    if(responseCode == HttpURLConnection.HTTP_OK)
    {
      String contentType = httpConnection.getContentType();
      System.out.println("Content-Type = " + contentType);
      String charset = MimeHelper.getCharset(contentType);
      InputStream in = httpConnection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamHelper.copyToStream(in, out);
      in.close();
      byte[] bytes = out.toByteArray();
      // The charset comes from the response Content-Type; when MimeHelper finds none, the body is
      // decoded as ISO-8859-1.
      String textContent = new String(bytes, charset != null ? charset : "ISO-8859-1");
      System.out.println(textContent);
    }
    else
    {
      System.err.println("Response code was " + responseCode);
    }
    httpConnection.disconnect();
  }

  /**
   * Builds the XML body in memory: an XML declaration in ISO-8859-1, then a Person root holding
   * ident, vorname and name elements in that order, where the name element carries the nachname
   * argument. The buffer starts at 500 bytes and grows as needed.
   */
  private static byte[] getXMLBytes(String ident, String vorname, String nachname)
      throws EpiBaseException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(500);
    String encoding = "ISO-8859-1";
    SimpleDocumentWriter writer = new SimpleDocumentWriter(out, encoding);
    writer.writeHeader(encoding, "1.0");
    writer.writeNewline();
    writer.setMessageType(new QName("Person"));

    writer.writeRoot();

    writer.addSimpleElement(new QName("ident"), ident);
    writer.addSimpleElement(new QName("vorname"), vorname);
    writer.addSimpleElement(new QName("name"), nachname);

    writer.close();

    // The bytes are read out only after the writer has been closed.
    return out.toByteArray();
  }

  /**
   * Sends a new person as the body of a POST to the URL for its ident, then prints the response
   * the same way getPerson does.
   */
  private static void addPerson(String ident, String vorname, String nachname)
      throws IOException, EpiBaseException
  {
    byte[] data = getXMLBytes(ident, vorname, nachname);

    URL url = new URL(baseURL + "/Person/" + ident);
    URLConnection connection = url.openConnection();
    HttpURLConnection httpConnection = (HttpURLConnection)connection;
    httpConnection.setRequestMethod("POST");
    // setDoOutput(true) is required before getOutputStream can be used to send a request body.
    httpConnection.setDoOutput(true);
    String outCharset = "ISO-8859-1";
    // The declared charset must match the ISO-8859-1 encoding used by getXMLBytes, or the server
    // would decode the bytes wrongly.
    String requestType = "text/xml; charset=" + outCharset;
    httpConnection.setRequestProperty("Content-Type", requestType);

    OutputStream outputStream = httpConnection.getOutputStream();
    outputStream.write(data);
    // The body is written and closed before getResponseCode, because the response can be read only
    // after the request is complete.
    outputStream.close();

    int responseCode = httpConnection.getResponseCode();
    if(responseCode == HttpURLConnection.HTTP_OK)
    {
      String contentType = httpConnection.getContentType();
      System.out.println("Content-Type = " + contentType);
      String charset = MimeHelper.getCharset(contentType);
      InputStream in = httpConnection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamHelper.copyToStream(in, out);
      in.close();
      byte[] bytes = out.toByteArray();
      String textContent = new String(bytes, charset != null ? charset : "ISO-8859-1");
      System.out.println(textContent);
    }
    else
    {
      System.err.println("Response code was " + responseCode);
    }
    httpConnection.disconnect();
  }

  /**
   * Sends the same XML body with PUT; only the status code is printed and the response body is
   * never read.
   */
  private static void updatePerson(String ident, String vorname, String nachname)
      throws IOException, EpiBaseException
  {
    byte[] data = getXMLBytes(ident, vorname, nachname);

    URL url = new URL(baseURL + "/Person/" + ident);
    URLConnection connection = url.openConnection();
    HttpURLConnection httpConnection = (HttpURLConnection)connection;
    httpConnection.setRequestMethod("PUT");
    httpConnection.setDoOutput(true);
    String outCharset = "ISO-8859-1";
    String requestType = "text/xml; charset=" + outCharset;
    httpConnection.setRequestProperty("Content-Type", requestType);

    OutputStream outputStream = httpConnection.getOutputStream();
    outputStream.write(data);
    outputStream.close();

    int responseCode = httpConnection.getResponseCode();
    System.out.println("Response code was " + responseCode);
    httpConnection.disconnect();
  }

  /**
   * Sends a DELETE with no body and prints whatever status code comes back.
   */
  private static void deletePerson(String ident)
      throws IOException
  {
    URL url = new URL(baseURL + "/Person/" + ident);
    URLConnection connection = url.openConnection();
    HttpURLConnection httpConnection = (HttpURLConnection)connection;
    httpConnection.setRequestMethod("DELETE");

    int responseCode = httpConnection.getResponseCode();

    System.out.println("Response code was " + responseCode);
    httpConnection.disconnect();
  }

  public static void main(String[] args)
      throws IOException, EpiBaseException
  {
    // Only the GET on the collection runs here.
    getPersons("GET");
  }

  /**
   * Requests the persons collection with the given HTTP method name. HTTPStatus.isSuccessCode
   * decides which branch runs: a success reads getInputStream, and a failure reads getErrorStream.
   * Both branches print the Content-Type and Content-Length headers, or note that they are absent.
   */
  private static void getPersons(String method)
      throws IOException
  {
    URL url = new URL(baseURL + "/persons");
    URLConnection connection = url.openConnection();
    HttpURLConnection httpConnection = (HttpURLConnection)connection;
    httpConnection.setRequestMethod(method);

    int responseCode = httpConnection.getResponseCode();

    if(HTTPStatus.isSuccessCode(responseCode))
    {
      // A success code other than 200, such as 204, is printed before the body is read.
      if(responseCode != HttpURLConnection.HTTP_OK)
        System.out.println("Response code was " + responseCode);
      String contentType = httpConnection.getContentType();
      String charset = null;
      if(contentType != null)
      {
        System.out.println("Content-Type = " + contentType);
        charset = MimeHelper.getCharset(contentType);
      }
      else
        System.out.println("Content-Type not set");
      int contentLength = httpConnection.getContentLength();
      if(contentLength >= 0)
        System.out.println("Content-Length = " + contentLength);
      else
        System.out.println("Content-Length not set");
      InputStream in = httpConnection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamHelper.copyToStream(in, out);
      in.close();
      byte[] bytes = out.toByteArray();
      // The declared length is checked against the bytes actually read only for GET. For example,
      // a header of 120 with 118 bytes received prints 118.
      if(contentLength >= 0 && "GET".equals(method) && contentLength != bytes.length)
        System.out.println("exptected Content-Length " + bytes.length);

      String textContent = new String(bytes, charset != null ? charset : "ISO-8859-1");
      System.out.println(textContent);
    }
    else
    {
      System.err.println("Response code was " + responseCode);
      String contentType = httpConnection.getContentType();
      String charset = null;
      if(contentType != null)
      {
        System.out.println("Content-Type = " + contentType);
        charset = MimeHelper.getCharset(contentType);
      }
      else
        System.out.println("Content-Type not set");
      int contentLength = httpConnection.getContentLength();
      if(contentLength >= 0)
        System.out.println("Content-Length = " + contentLength);
      else
        System.out.println("Content-Length not set");

      // getErrorStream may return null when the server sent no error body, so nothing is printed
      // in that case.
      InputStream in = httpConnection.getErrorStream();
      if(in != null)
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHelper.copyToStream(in, out);
        in.close();
        byte[] bytes = out.toByteArray();
        if(contentLength >= 0 && "GET".equals(method) && contentLength != bytes.length)
          System.out.println("exptected Content-Length " + bytes.length);

        String textContent = new String(bytes, charset != null ? charset : "ISO-8859-1");
        System.out.println(textContent);
      }
    }
    httpConnection.disconnect();
  }

}
