/*
 * Plain status record with an id, mnemonic, name, two registration-needed flags, a validity flag,
 * an order and a color. Each field gets a default at its declaration. toString renders the
 * mnemonic and name for display.
 */
package mch.careware.android.Classes;

public class AppointmentStatus  {
	// Constructors
	
	/// Constructor
	
	public AppointmentStatus() {
		super();
	}
	
	/// Constructor
	
	public AppointmentStatus(int id, String mnemonic, String name ) {

		// Field initialisers run before the rest of this body, so the setters below overwrite the
		// declared defaults for id, mnemonic and name while the other fields keep theirs.
		super();
		
		setId(id);
		setMnemonic(mnemonic);
		setName(name);
	}
		
	private int id = 0;
	private String mnemonic = "";
	private String name = "";
	/**
	 * These boxed Booleans start non-null, but their setters accept null, so the matching getters
	 * can return null after such a call.
	 */
	private Boolean need_regstration_start = false;
	private Boolean need_registration_end = false;
	private Boolean is_valid = true;
	private int order = 0;
	private int color = 0;
	
	// Properties

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString()
	{
		// Example: mnemonic "AB" and name "Visit" give "(AB) Visit"; a null mnemonic is printed as
		// the text null.
		return "(" + this.mnemonic + ") " + this.name;
	}

	public void setNeed_regstration_start(Boolean need_regstration_start) {
		this.need_regstration_start = need_regstration_start;
	}

	public Boolean getNeed_regstration_start() {
		return need_regstration_start;
	}

	public void setNeed_registration_end(Boolean need_registration_end) {
		this.need_registration_end = need_registration_end;
	}

	public Boolean getNeed_registration_end() {
		return need_registration_end;
	}

	public void setIsValid(Boolean is_valid) {
		this.is_valid = is_valid;
	}

	public Boolean getIsValid() {
		return is_valid;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
