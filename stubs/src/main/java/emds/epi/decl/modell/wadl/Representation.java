/* Stand-in for the Orchestra platform's WADL model: a representation (media type) of a body. */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

import java.util.List;

public class Representation {
	private final String mediaType;
	private final Reference<MessageType> contentType;
	private final List<Parameter> parameters;

	public Representation(String mediaType, Reference<MessageType> contentType, List<Parameter> parameters) {
		this.mediaType = mediaType;
		this.contentType = contentType;
		this.parameters = parameters;
	}

	public String getMediaType() {
		return mediaType;
	}

	public Reference<MessageType> getContentType() {
		return contentType;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}
}
