/*
 * Matches scanned barcodes against the slots of a barcode array container, using scope validators
 * keyed by each slot's Match key. updateBarCodes drives the flow: it fills empty slots with the
 * first incoming code that the validators accept. It can also move codes that fit no slot into
 * ExtraBarCodes, with a key guessed by getPossibleMatches, and it reports the outcome as bit
 * flags. matchBarCode narrows the validators to one key and keeps those whose Validate returns no
 * results. tryReplaceBarcode checks a replacement code against a slot's key without changing the
 * model.
 */
package HelpLine.Forms.Utils;

import HelpLine.Forms.Models.Content.BarcodeArrayContainerContentModel;
import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Models.Results.BarcodeMatchResult;
import HelpLine.Forms.Models.Validation.ScopeArrayValidator;
import HelpLine.Forms.Models.Validation.ScopeArrayValidatorContainer;
import HelpLine.Forms.Validators.BaseValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Utils.StringUtils;

public class BarcodeArrayValidationUtils {

	/**
	 * True when at least one validator whose Key equals the trimmed matchKey, ignoring case,
	 * reports no validation results for the barcode. A blank key or a null list is always false.
	 */
	public static boolean matchBarCode(List<ScopeArrayValidator> validators, String matchKey, BarcodeArrayContentModel barCode){
		
		if(StringUtils.IsNullOrWhiteSpace(matchKey) || validators == null)
			return false;

		List<ScopeArrayValidator> scopeValidators = getMatchingScopeValidators(validators, matchKey.trim());
		
		List<ScopeArrayValidator> scopeArrayValidators =  getMatchingValidators(scopeValidators, barCode);
		
		// Example: with validators keyed "A", "a" and "B" and the key " a ", both A-keyed
		// validators are tried, and one passing is enough.
		return scopeArrayValidators.size() > 0;
	}
	
	/**
	 * Returns the Key of every validator that accepts the barcode, in list order, regardless of
	 * any slot key. Null inputs give an empty list, never null.
	 */
	public static List<String> getPossibleMatches(List<ScopeArrayValidator> validators, BarcodeArrayContentModel barCode){
		
		List<String> matchKeys = new ArrayList<String>();
		
		if(validators == null || barCode == null)
			return matchKeys;
		
		List<ScopeArrayValidator> scopeArrayValidators =  getMatchingValidators(validators, barCode);
		
		for (ScopeArrayValidator scopeArrayValidator : scopeArrayValidators) {
			matchKeys.add(scopeArrayValidator.Key);
		}
		
		return matchKeys;
	}
	
	public static BarcodeMatchResult updateBarCodes(BarcodeArrayContainerContentModel barCodeArrayContainerContentModel, List<ScopeArrayValidator> validators, List<BarcodeArrayContentModel> barCodes, boolean addUnmatchedToExtraBarCodes){
		return updateBarCodes(barCodeArrayContainerContentModel, validators, barCodes, addUnmatchedToExtraBarCodes,null);
	}
	
	/**
	 * Fills empty slots of the container in place and returns a state mask plus the codes that fit
	 * nowhere. resetByCodeId names one slot whose current value may be overwritten as if it were
	 * empty. The container's BarCodes and barCodes must both be non-null, since their sizes are
	 * read without checks.
	 */
	public static BarcodeMatchResult updateBarCodes(BarcodeArrayContainerContentModel barCodeArrayContainerContentModel, List<ScopeArrayValidator> validators, List<BarcodeArrayContentModel> barCodes, boolean addUnmatchedToExtraBarCodes, UUID resetByCodeId){
		
		boolean updated = false, hasItemsAddedToExtraBarCodes = false;
		
		BarcodeMatchResult matchResult = new BarcodeMatchResult();
		
		// This is the container's own list, not a copy, so values written to its entries change
		// the model directly.
		List<BarcodeArrayContentModel> barCodesCopy = barCodeArrayContainerContentModel.BarCodes;
		
		List<BarcodeArrayContentModel> matchedBarCodes = new ArrayList<BarcodeArrayContentModel>(barCodesCopy.size());
		// Working copy of the incoming codes. Each code that fills a slot is removed, so one scan
		// cannot fill two slots, and whatever remains at the end counts as unmatched.
		List<BarcodeArrayContentModel> missingBarCodeContentModels = new ArrayList<BarcodeArrayContentModel>(barCodes);
		
		for (int i = 0; i < barCodesCopy.size(); i++){
			
			BarcodeArrayContentModel barCodeArrayContentModel = barCodesCopy.get(i);

			// Once every incoming code is used, the remaining slots are kept as they are.
			if(missingBarCodeContentModels.size() == 0){
				matchedBarCodes.add(barCodeArrayContentModel);
				continue;
			}
			
			// A slot that already has a value is kept unless it is the reset slot, which is then
			// treated as empty and may be refilled.
			if(!StringUtils.IsNullOrWhiteSpace(barCodeArrayContentModel.Value) && (resetByCodeId == null || !resetByCodeId.equals(barCodeArrayContentModel.Id))){
				matchedBarCodes.add(barCodeArrayContentModel);
				continue;
			}
			
			// Clearing the id means only the first slot with that Id is reset.
			if(resetByCodeId != null && resetByCodeId.equals(barCodeArrayContentModel.Id))
				resetByCodeId = null;
			
			String matchKey = barCodeArrayContentModel.Match;
			
			boolean barCodeMatched = false;
			
			// Incoming codes are tried in their given order and the first accepted one wins. For
			// example, a slot keyed "LOT" with incoming codes X and Y that both pass takes X and
			// leaves Y for later slots.
			for(int m = 0; m < missingBarCodeContentModels.size(); m++){
				
				BarcodeArrayContentModel missingBarCodeContentModel = missingBarCodeContentModels.get(m);
				
				if(matchBarCode(validators, matchKey, missingBarCodeContentModel)){
					barCodeArrayContentModel.Value = missingBarCodeContentModel.Value;
					barCodeArrayContentModel.CreatedOn = missingBarCodeContentModel.CreatedOn;
					barCodeArrayContentModel.Symbology = missingBarCodeContentModel.Symbology;
					matchedBarCodes.add(barCodeArrayContentModel);
					// Removal happens right before the break, so the shifting indices never skip
					// an element.
					missingBarCodeContentModels.remove(missingBarCodeContentModel);
					barCodeMatched = true;
					break;
				}
			}
			
			// updated is set when any slot is filled in this call.
			if(barCodeMatched)
				updated = true;
		}
		
		// Copies Value, CreatedOn and Symbology onto each slot from the first entry in
		// matchedBarCodes with the same Id. Slots with a null Id are left as they are.
		for (int i = 0; i < barCodesCopy.size(); i++){
			
			BarcodeArrayContentModel barCodeContentModel = barCodesCopy.get(i);
			
			if(barCodeContentModel == null)
				continue;
			
			UUID id = barCodeContentModel.Id;
			
			BarcodeArrayContentModel matchedBarCode = getFirstOrDefaultBarcodeArrayContentModel(matchedBarCodes, id);
			
			if(matchedBarCode != null) {
				barCodeContentModel.Value = matchedBarCode.Value;
				barCodeContentModel.CreatedOn = matchedBarCode.CreatedOn;
				barCodeContentModel.Symbology = matchedBarCode.Symbology;					
			}
		}
		
		barCodeArrayContainerContentModel.BarCodes = barCodesCopy;
		
		// Each unmatched code gets the first key from getPossibleMatches as its Match, or null
		// when no validator accepts it. It is then appended to ExtraBarCodes, which is created if
		// absent.
		if(addUnmatchedToExtraBarCodes){
			
			List<BarcodeArrayContentModel> extraBarCodes;
			
			if(barCodeArrayContainerContentModel.ExtraBarCodes != null)
				extraBarCodes = barCodeArrayContainerContentModel.ExtraBarCodes;
			else
				extraBarCodes = new ArrayList<BarcodeArrayContentModel>(0);
			
			for (BarcodeArrayContentModel barCodeArrayContentModel : missingBarCodeContentModels) {
			
				List<String> possibleMatches = getPossibleMatches(validators, barCodeArrayContentModel);
				
				barCodeArrayContentModel.Match = possibleMatches.size() > 0 ? possibleMatches.get(0) : null;
				
				extraBarCodes.add(barCodeArrayContentModel);
				hasItemsAddedToExtraBarCodes = true;
			}
			
			// After this clear, flag 8 cannot be set and RejectedBarCodes is empty. Flag 4 needs
			// this branch and flag 8 needs it skipped, so the two never appear together.
			missingBarCodeContentModels.clear();
			barCodeArrayContainerContentModel.ExtraBarCodes = extraBarCodes;
		}
		
		// State flags: 1 updated, 2 updated but incomplete, 4 added to extra barcodes, 8 rejected barcodes
		int state = 0;
		
		if(hasItemsAddedToExtraBarCodes)
			state = 4;
		
		// Flag 2 replaces flag 1 when some slot is still blank after filling. Example: two empty
		// slots, one code fills the first and one code is unmatched and not added to the extras,
		// so the state is 2 | 8 = 10.
		if(updated && isAnyEmptyBarCode(barCodeArrayContainerContentModel.BarCodes))
			state |= 2;
		else if(updated)
			state |= 1;
		
		if(missingBarCodeContentModels.size() > 0)
			state |= 8;
		
		matchResult.State = state;
		
		// This is the working list itself, so it holds the caller's own incoming model objects
		// that filled no slot.
		matchResult.RejectedBarCodes = missingBarCodeContentModels;
		
		return matchResult;
	}
	
	/**
	 * Returns whether newBarCode may be placed into the slot with barCodeId; nothing in the model
	 * is changed. A slot in BarCodes needs a scope keyed by the slot's Match (compared ignoring
	 * case but not trimmed) whose validators all accept the new code. An Id found only in
	 * ExtraBarCodes is accepted without validation. A null Id, or one found in neither list, gives
	 * false.
	 */
	public static boolean tryReplaceBarcode(BarcodeArrayContainerContentModel barCodeArrayContainerContentModel, ScopeArrayValidatorContainer fieldScopeValidatorContainer, BarcodeArrayContentModel newBarCode, UUID barCodeId){
		
		if(barCodeArrayContainerContentModel == null || fieldScopeValidatorContainer == null || newBarCode == null)
			return false;
			
		BarcodeArrayContentModel barCodeArrayContentModel = getFirstOrDefaultBarcodeArrayContentModel(barCodeArrayContainerContentModel.BarCodes, barCodeId);
		
		if(barCodeArrayContentModel != null){
			
			String matchKey = barCodeArrayContentModel.Match;
			
			// Only Value and Symbology are carried over, so the validators see no CreatedOn or
			// TagCode from the new code.
			BarcodeContentModel barcodeContentModel = new BarcodeContentModel();
			barcodeContentModel.Value = newBarCode.Value;
			barcodeContentModel.Symbology = newBarCode.Symbology;
			
			List<ScopeArrayValidator> matchingValidators = getMatchingScopeValidators(fieldScopeValidatorContainer.ScopeArrayValidators, matchKey);
			
			// A slot key with no matching scope, including a blank key, rejects the code.
			if(matchingValidators.size() == 0)
				return false;
			
			for (ScopeArrayValidator scopeArrayValidator : matchingValidators) {
			
				// A scope with a null or empty validator list never accepts on its own; the loop
				// moves on to the next scope with the same key.
				if(scopeArrayValidator.Validators == null)
					continue;
				
				boolean hasValidators = false;
				boolean hasValidatorResults = false;
				
				for (BaseValidator validator : scopeArrayValidator.Validators) {
					
					hasValidators = true;
					
					// Any non-empty result list from one validator fails the whole scope.
					if(validator.Validate(barcodeContentModel).size() > 0){
						hasValidatorResults = true;
						break;
					}
				}
				
				// The barcode is accepted when a scope has validators and all of them pass
				if(hasValidators && !hasValidatorResults)
					return true;
			}
			
			return false;
		} else {
			
			barCodeArrayContentModel = getFirstOrDefaultBarcodeArrayContentModel(barCodeArrayContainerContentModel.ExtraBarCodes, barCodeId);
			
			return barCodeArrayContentModel != null;
		}
	}
	
	/**
	 * Returns each non-blank value that equals some excluded entry, ignoring case, in the order of
	 * barCodeValues. A value repeated in barCodeValues is reported once per occurrence, and null
	 * inputs give an empty list.
	 */
	public static List<String> getMatchingExcludedItems(List<String> barCodeValues, List<String> excludedList)
	{
		List<String> matchingExcludedItems = new ArrayList<String>(0);
		
		if (barCodeValues == null || excludedList == null)
			return matchingExcludedItems;
		
		for (String barCodeValue : barCodeValues) {
			
			if(StringUtils.IsNullOrWhiteSpace(barCodeValue))
				continue;
			
			for (String excludedBarCodeValue : excludedList)
			{
				if (barCodeValue.equalsIgnoreCase(excludedBarCodeValue))
				{
					matchingExcludedItems.add(barCodeValue);	
					break;
				}
			}
		}
		
		return matchingExcludedItems;
	}
	
	/**
	 * Linear search for the first entry whose Id equals id; a null list or a null id gives null.
	 */
	private static BarcodeArrayContentModel getFirstOrDefaultBarcodeArrayContentModel(List<BarcodeArrayContentModel> list, UUID id){
		if(list == null || id == null){
			return null;
		}
		
		for(BarcodeArrayContentModel barcodeArrayContentModel : list){
			if(id.equals(barcodeArrayContentModel.Id)){
				return barcodeArrayContentModel;
			}
		}
		
		return null;
	}
	
	/**
	 * Collects every validator whose Key equals matchKey, ignoring case; the key is not trimmed
	 * here.
	 */
	private static List<ScopeArrayValidator> getMatchingScopeValidators(List<ScopeArrayValidator> validators, String matchKey){
		
		List<ScopeArrayValidator> scopeValidators = new ArrayList<ScopeArrayValidator>();
		
		if(validators == null || StringUtils.IsNullOrWhiteSpace(matchKey))
			return scopeValidators;
		
		for (ScopeArrayValidator scopeArrayValidator : validators) {
			
			if(matchKey.equalsIgnoreCase(scopeArrayValidator.Key))
				scopeValidators.add(scopeArrayValidator);
		}
		
		return scopeValidators;
	}
	
	/**
	 * Keeps the validators whose Validate returns an empty list for the barcode, meaning they
	 * accept it.
	 */
	private static List<ScopeArrayValidator> getMatchingValidators(List<ScopeArrayValidator> validators, BarcodeArrayContentModel barCode){
		
		List<ScopeArrayValidator> scopeValidators = new ArrayList<ScopeArrayValidator>();

		if(validators == null)
			return  scopeValidators;
		
		for (ScopeArrayValidator scopeArrayValidator : validators) {

			if(scopeArrayValidator.Validate(barCode).size() == 0)
				scopeValidators.add(scopeArrayValidator);
		}
		
		return scopeValidators;
	}
	
	/**
	 * Returns true as soon as one entry has a null or whitespace Value; a null list counts as
	 * having none.
	 */
	private static boolean isAnyEmptyBarCode(List<BarcodeArrayContentModel> barCodes){
		
		if(barCodes == null)
			return  false;
		
		for (BarcodeArrayContentModel barcodeArrayContentModel : barCodes) {
			
			if(StringUtils.IsNullOrWhiteSpace(barcodeArrayContentModel.Value))
				return true;
		}
		
		return false;
	}
}
