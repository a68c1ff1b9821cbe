package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.RestServiceDeclaration;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.adapter.stream.BinaryMessageSerializer;
import emds.epi.impl.adapter.stream.JsonDeSerializer;
import emds.epi.impl.adapter.stream.JsonSerializer;
import emds.epi.impl.adapter.stream.JsonSerializerConfig;
import emds.epi.impl.adapter.stream.XMLMessageDeSerializer;
import emds.epi.impl.adapter.stream.XMLSerializer;
import emds.epi.impl.adapter.stream.XMLSerializerConfig;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class RestSerializerBuilder {

  /** the current service configuration */
  private final RestServiceDeclaration serviceConfig;

  public RestSerializerBuilder(RestServiceDeclaration serviceConfig) {
    this.serviceConfig = serviceConfig;
  }

  /** build the message serializer for the given Content-Type string */
  public MessageSerializer buildSerializer(Reference<MessageType> messageTypeRef,
                                                 String contentTypeText)
                                             throws EpiBaseException {
    ContentType ct = null;
    // A null or empty content type leaves ct null, which leads to the binary serializer.
    if (contentTypeText != null && !contentTypeText.isEmpty()) {
      try {
        ct = new ContentType(contentTypeText);
      }
      catch (ParseException e) {
        throw new ConfigurationException("invalid content type " + contentTypeText, e);
      }
    }
    return buildSerializer(messageTypeRef, ct);
  }

  /** build the message serializer for the given Content-Type object */
  public MessageSerializer buildSerializer(Reference<MessageType> messageTypeRef,
                                                 ContentType ct)
                                             throws EpiBaseException {
    String scenarioId = serviceConfig.getProcessScenarioID();
    // With ct null, both type parts stay null, so neither the XML nor the JSON branch can match.
    String primaryType = ct == null ? null : ct.getPrimaryType();
    String subType = ct == null ? null : ct.getSubType();
    String subtypePrefix = null;
    String subtypeSuffix = null;
    if (subType != null) {
      int pidx = subType.indexOf('+');
      // pidx > 0 needs at least one character before '+'; for example, "atom+xml" gives prefix
      // "atom" and suffix "xml", which selects XML, whereas "+xml" leaves both parts null.
      if (pidx > 0) {
        subtypePrefix = subType.substring(0, pidx);
        subtypeSuffix = subType.substring(pidx+1);
      }
    }

    if ( ("text".equals(primaryType) || "application".equals(primaryType)) &&
        ("xml".equals(subType) || "xml".equals(subtypePrefix) || "xml".equals(subtypeSuffix))) {
      XMLSerializer xmlSerializer = new XMLSerializer();
      XMLSerializerConfig serializerConfig = (XMLSerializerConfig)serviceConfig.getSerializerConfig("out.xml");
      // ct is non-null here, because primaryType can only equal "text" or "application" when ct
      // was parsed.
      String charset = ct.getParameter("charset");
      // A charset that differs from the configured encoding is set on a clone, so the shared
      // "out.xml" config stays unchanged for later requests; for example, "application/xml;
      // charset=UTF-16" gets a clone with UTF-16.
      if (charset != null && !charset.equals(serializerConfig.getEncoding())) {
        serializerConfig = (XMLSerializerConfig)serializerConfig.clone();
        serializerConfig.setEncoding(charset);
      }
      xmlSerializer.configure(scenarioId, serializerConfig);
      return xmlSerializer;
    } else if ("application".equals(primaryType) &&
        ("json".equals(subType) || "json".equals(subtypePrefix) || "json".equals(subtypeSuffix))) {
      JsonSerializer jsonSerializer = new JsonSerializer();
      JsonSerializerConfig jsonConfig = (JsonSerializerConfig)serviceConfig.getSerializerConfig("out.json");
      // The message type reference replaces the configured one only when the JSON config allows
      // overwriting, and again only on a clone.
      if (messageTypeRef != null && jsonConfig.isOverwriteMsgType()) {
        jsonConfig = (JsonSerializerConfig)jsonConfig.clone();
        jsonConfig.setTypeRef(messageTypeRef);
      }
      jsonSerializer.configure(scenarioId, jsonConfig);
      return jsonSerializer;
    } else {
      // Also reached for combinations such as "text/json", because JSON requires the application
      // primary type.
      return new BinaryMessageSerializer();
    }
  }


  /**
   * Uses the same classification as buildSerializer, but applies no charset or message type
   * override; the "in.*" configs are passed on unchanged.
   */
  public MessageDeSerializer buildDeSerializer(String contentTypeText)
                                 throws EpiBaseException {
    // try to evaluate content type
    String primaryType = null;
    String subType = null;
    if (contentTypeText != null && !contentTypeText.isEmpty()) {
      try {
        ContentType ct = new ContentType(contentTypeText);
        primaryType = ct.getPrimaryType();
        subType = ct.getSubType();
      }
      catch (ParseException e) {
        throw new ConfigurationException("invalid content type " + contentTypeText, e);
      }
    }

    String subtypePrefix = null;
    String subtypeSuffix = null;
    if (subType != null) {
      int pidx = subType.indexOf('+');
      if (pidx > 0) {
        subtypePrefix = subType.substring(0, pidx);
        subtypeSuffix = subType.substring(pidx+1);
      }
    }

    String scenarioId = serviceConfig.getProcessScenarioID();
    if ( ("text".equals(primaryType) || "application".equals(primaryType)) &&
        ("xml".equals(subType) || "xml".equals(subtypePrefix) || "xml".equals(subtypeSuffix))) {
      XMLMessageDeSerializer xmlParser = new XMLMessageDeSerializer();

      xmlParser.configure(scenarioId,
                          serviceConfig.getSerializerConfig("in.xml"));

      return xmlParser;
    } else if ("application".equals(primaryType) &&
        ("json".equals(subType) || "json".equals(subtypePrefix) || "json".equals(subtypeSuffix))) {
      JsonDeSerializer jsonParser = new JsonDeSerializer();

      jsonParser.configure(scenarioId,
                           serviceConfig.getSerializerConfig("in.json"));
      return jsonParser;
    } else {
      return new BinaryMessageDeSerializer();
    }
  }

}
