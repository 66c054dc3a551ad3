package HelpLine.pdf.fields;

/**
 * Common state for all form fields. The common name, taken from the field name, links the fields
 * of one group.
 */
public abstract class PdfFieldBase {



	private String name;
	private PdfFieldType type;
	private boolean readonly;
	private boolean required;
	protected int pageNo;
	private Object value;
    private String commonName = null;


    /**Returns the value of this field. */
    public Object getValue(){
        return this.value;
    }
    /**Sets the value of this field. */
    public void setValue(Object value){
        this.value = value;
    }

    /**
     * Computed on demand; a null result is computed again on every call.
     */
    public String getCommonName() {
        if (commonName == null) {
            updateCommonName();
        }
        return commonName;
    }

    /**
     * Drops the first part up to '_' and keeps the next part, plus a page part starting with "_P"
     * if present. Examples: "Text" -> "Text", "Text_" -> "Text_", "Text_Foo" -> "Foo",
     * "Text_Foo_1" -> "Foo", "Text_Foo_1_P2_x" -> "FooP2".
     */
    private void updateCommonName() {
        if (name == null) {
            commonName = null;
            return;
        }
        if (!name.contains("_")) {
            commonName = name;
            return;
        }
        int indexOfUnterstrich = name.indexOf("_");

        //Das Feld endet mit '_'
        if (name.length() - 1 <= indexOfUnterstrich) {
            commonName = this.name;
            return;
        }

        String suffix;
        String prefixWithFirstFieldIdentifier = name.substring(indexOfUnterstrich + 1);
        indexOfUnterstrich = prefixWithFirstFieldIdentifier.indexOf("_");

        //Es gibt nur eine Feldnummer
        if (indexOfUnterstrich < 0) {
            commonName = prefixWithFirstFieldIdentifier;
            return;
        }

        //Commonname ist leer
        if (indexOfUnterstrich == 0) {
            // Two underscores in a row, as in "Text__1", give no common name.
            commonName = null;
            return;
        }


        String prefix = prefixWithFirstFieldIdentifier.substring(0, indexOfUnterstrich);

        //Seitenangabe ("_P...") an den Namen hängen, falls vorhanden
        String prefixWithCurrentLineNumber = prefixWithFirstFieldIdentifier.substring(indexOfUnterstrich);

        // Searched only after the second part, so a "_P" inside the kept part itself is not a page
        // marker.
        indexOfUnterstrich = prefixWithCurrentLineNumber.indexOf("_P");

        if (indexOfUnterstrich < 0) {
            commonName = prefix;
            return;
        }

        suffix = prefixWithCurrentLineNumber.substring(indexOfUnterstrich + 1);

        indexOfUnterstrich = suffix.indexOf("_");

        if (indexOfUnterstrich < 0) {
            commonName = prefix + suffix;
            return;
        }

        // Only the page part up to the next '_' is appended, without its underscore.
        commonName = prefix + suffix.substring(0, indexOfUnterstrich);
    }

	/** Returns the name of the current field. */
	public String getName(){
		return this.name;
	}
	
	/**
	 * Recomputing here keeps the common name in step with every rename.
	 */
	public void setName(String name){
		this.name = name;
        updateCommonName();
	}

	/** Get the type of this field. */
	public PdfFieldType getType(){
		return this.type;
	}
	/**Sets the type of this field. */
	public void setType(PdfFieldType type){
		this.type = type;
	}
	
	/**
	 * Returns true if this field is readonly
	 */
	public boolean isReadonly(){
		return this.readonly;
	}
    public void setReadonly(boolean isReadOnly){
        this.readonly = isReadOnly;
    }
	
	/**
	 * Returns true if this field is required in a valid form
	 */
	public boolean isRequired(){
		return this.required;
	}
    public void setRequired(boolean isRequired){
        this.required = isRequired;
    }

	/**Returns the pageno of the current field */
	public int getPageNo() {
		return pageNo;
	}
	
	public void setPageNo(int pageNo){
		this.pageNo = pageNo;
	}

    public void setBackgroundColor(int color) {
    }
	
	public abstract boolean Validate();
	
	public void setBorderThickness(float thickness) {
	}

    public void setBorderColor(int color) {
    }

    public void setForegroundColor(int color) {
    }

    public abstract float[] getRectangle();

    public abstract String getValueAsString();

    public abstract void clearInput();

    public abstract void remove();

    public abstract <T extends PdfFieldBase> T toSpecific();

}
