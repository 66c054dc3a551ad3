/*
 * Typed layer over PdfFieldBase that casts the stored object to the type parameter and reads that
 * type back by reflection.
 */
package HelpLine.pdf.fields;

import java.lang.reflect.ParameterizedType;

public abstract class PdfField<TType> extends PdfFieldBase {
	
	public void setValue(Object value) {
		super.setValue(value);
	}
	
	/** Returns the value of this field. */
	public TType getValue() {
		return (TType)super.getValue();
	}

    public  abstract boolean Validate();
	
	public Class<TType> getTypeClass(){
		// Takes the first type argument of the runtime class's direct generic superclass, so that
		// superclass must be written with type arguments.
		return (Class<TType>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

    public abstract void setReadonly(boolean isReadOnly);

	public <T extends PdfFieldBase> T toSpecific(){
		return (T)this;
	}
}
