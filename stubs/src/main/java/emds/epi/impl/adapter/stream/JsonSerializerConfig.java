/* Stand-in for the Orchestra platform's JSON serializer configuration: only what the REST module calls. */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

public class JsonSerializerConfig implements Cloneable {
	private boolean overwriteMsgType;
	private Reference<MessageType> typeRef;

	public JsonSerializerConfig() {
	}

	/** true when the message type of the method's representation replaces the configured one */
	public boolean isOverwriteMsgType() {
		return overwriteMsgType;
	}

	public void setTypeRef(Reference<MessageType> typeRef) {
		this.typeRef = typeRef;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
