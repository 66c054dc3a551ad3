/*
 * Plain holder that pairs a provider and an organization contractor with a product text; only the
 * four-argument constructor sets ResourceId, which the other leaves null.
 */
package mch.careware.android.Classes.Contractors;

public class ContractorBasicViewModel {

	public Contractor Provider;
	public Contractor Organization;
	public String ProductText;
	public Integer ResourceId;
	
	public ContractorBasicViewModel(Contractor provider, Contractor organization, String productText)
	{
		this.Provider = provider;
		this.Organization = organization;
		this.ProductText = productText;
	}
	
	public ContractorBasicViewModel(Contractor provider, Contractor organization, String productText, Integer resourceIntegerId)
	{
		this.Provider = provider;
		this.Organization = organization;
		this.ProductText = productText;
		this.ResourceId = resourceIntegerId;
	}
}
