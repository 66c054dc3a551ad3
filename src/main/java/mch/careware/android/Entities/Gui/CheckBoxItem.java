/*
 * Holds the id, caption, optional subtitle and two display flags of one check box entry, and sorts
 * entries by id. The constructors differ only in which of these they set: showSpecial and readOnly
 * stay false and subTitle stays null when a constructor leaves them out.
 */
package mch.careware.android.Entities.Gui;

public class CheckBoxItem
  implements Comparable<CheckBoxItem>
{
  private int id;
  private String caption;
  /**
   * Boxed flags, so a caller may pass null through a constructor or setter, and the getter then
   * returns null rather than false.
   */
  private Boolean showSpecial = false;
  private Boolean readOnly = false;

  private String subTitle;

  public CheckBoxItem(int aID, String aCaption)
  {
    this.id = aID;
    this.caption = aCaption;
  }

  public CheckBoxItem(int aID, String aCaption, Boolean aShowSpecial)
  {
    this.id = aID;
    this.caption = aCaption;
    this.showSpecial = aShowSpecial;
  }

  public CheckBoxItem(int aID, String aCaption, Boolean aShowSpecial, Boolean aReadOnly)
  {
    this.id = aID;
    this.caption = aCaption;
    this.showSpecial = aShowSpecial;
    this.readOnly = aReadOnly;
  }

  public CheckBoxItem(int aID, String aCaption, String aSubTitle)
  {
    this.id = aID;
    this.caption = aCaption;
    this.subTitle = aSubTitle;
  }

  public CheckBoxItem(int aID, String aCaption, String aSubTitle, Boolean aShowSpecial)
  {
    this.id = aID;
    this.caption = aCaption;
    this.showSpecial = aShowSpecial;
    this.subTitle = aSubTitle;
  }

  public CheckBoxItem(int aID, String aCaption, String aSubTitle, Boolean aShowSpecial, Boolean aReadOnly)
  {
    this.id = aID;
    this.caption = aCaption;
    this.showSpecial = aShowSpecial;
    this.readOnly = aReadOnly;
    this.subTitle = aSubTitle;
  }

  public long getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getCaption() {
      return this.caption;
  }

  public void setCaption(String caption) {
      this.caption = caption;
  }

  /**
   * getId widens the id to long, so the subtraction runs in long before the cast back; ids 3 and 7
   * give -4, placing 3 first, and equal ids give 0.
   */
  public int compareTo(CheckBoxItem aOther)
  {
    return (int) (this.id - aOther.getId());
  }

  public Boolean getShowSpecial()
  {
    return this.showSpecial;
  }

  public void setShowSpecial(Boolean aShowSpecial)
  {
    this.showSpecial = aShowSpecial;
  }

  public Boolean getReadOnly()
  {
    return this.readOnly;
  }

  public void setReadOnly(Boolean aReadOnly)
  {
    this.readOnly = aReadOnly;
  }

  public String getSubTitle()
  {
    return this.subTitle;
  }

  public void setSubTitle(String aSubTitle)
  {
    this.subTitle = aSubTitle;
  }
}
