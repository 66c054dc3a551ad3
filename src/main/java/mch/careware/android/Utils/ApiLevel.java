package mch.careware.android.Utils;

/**
 * Levels are ordered and compared by value only. Several constants may share one value (400, 410).
 */
public enum ApiLevel {
	Base(0),
	PlanNow(340),
	
	/** The PlanningInWeekLegacy */
	PlanningInWeekLegacy(341),
	
	/** The VerifyAttachmentsLegacy */
	VerifyAttachmentsLegacy(343),
	
	/** The Getting larger remark fields */
	LargeRemark(400), 
	
	/** The Contractors ApiLevel */
	Contractors(400),
	
	/** The servicescheduleMoments ApiLevel */
	ServiceScheduleMoments(410),
	
	/** The Planning in the week ApiLevel */
	PlanningInWeek(410),
	
	/** The VerifyAttachments ApiLevel */
	VerifyAttachments(420),
	
	/** The ResourceManagement ApiLevel */
	ResourceManagementServer(430),
	
	/** The updates to the webapi */
	WebApiBase(500),
	
	/** The back office indicator */
	BackOfficeIndicator(510),
	
	/** The new requirements for the dynamic forms */
	DynamicForms(520),
	
	/** The updates to the settings in the server for the next gen clients */
	NextGenSettings(530);
	
    private final int value;
    private ApiLevel(int value){
    	this.value = value;
    }
    public int getValue(){
    	return this.value;
    }
    
    /**
     * Any value not listed returns Base. Shared values map to LargeRemark and
     * ServiceScheduleMoments, never to Contractors or PlanningInWeek, so callers should compare by
     * value.
     */
    public static ApiLevel fromInteger(int value){
    	switch(value){
    	case 340:
    		return PlanNow;
    	case 341:
    		return PlanningInWeekLegacy;
    	case 343:
    		return VerifyAttachmentsLegacy;
    	case 400:
    		return LargeRemark;
   		case 410:
    		return ServiceScheduleMoments;
    	case 420:
    		return VerifyAttachments;
    	case 430:
    		return ResourceManagementServer;
    	case 500:
    		return WebApiBase;
    	case 510:
    		return BackOfficeIndicator;
    	case 520:
    		return DynamicForms;
    	case 530:
    		return NextGenSettings;
    	case 0:
    	default:
    		return Base;
    	}
    }
}
