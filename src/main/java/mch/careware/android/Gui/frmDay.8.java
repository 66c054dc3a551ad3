package mch.careware.android.Gui;
import android.app.ListActivity;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.CarescheduleAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.BackOfficeNoteIndicatorHelper;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.IntramuralHelper;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

public final class frmDay extends ListActivity implements View.OnCreateContextMenuListener, Runnable {
    private static List<DayItem> dayitems;
    private boolean mustSign;
    private boolean showNotify;
    private int employeeContractID;

    public class EfficientAppAdapter extends BaseAdapter implements Filterable, View.OnClickListener {
        Object isClickLock = new Object();
        volatile boolean isClickLocked = false;

        public int getCount() {
            return dayitems == null ? 0 : dayitems.size();
        }

        public Object getItem(int position) {
            return frmDay.dayitems.get(position);
        }

        public void onClick(View v) {
            if (v != null && v.isEnabled()) {
                try {
                    if (v.getId() == R.id.ButtonAction) {
                        // The volatile read skips the lock on the common path. The second check
                        // inside the lock lets only one click start a task. While the flag stays
                        // set, later clicks start nothing.
                        if (!this.isClickLocked) {
                            synchronized (this.isClickLock) {
                                if (!this.isClickLocked) {
                                    // The flag is set before execute, so a click that arrives
                                    // while the task is being created is already rejected.
                                    this.isClickLocked = true;
                                    new frmDay.ASyncActionTask(frmDay.this, v).execute(new Integer[0]);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.LogDebug("CarewareSmartDebug:ActionButtonClicked " + e.getMessage());
                }
            }

        }

        private void setAppointmentInformation(View convertView, final DayItem item, int position) {
            TextView textTimeStart = (TextView) convertView.findViewById(R.id.textTimeStart);
            TextView textTimeEnd = (TextView) convertView.findViewById(R.id.textTimeEnd);
            TextView textPriority = (TextView) convertView.findViewById(R.id.textPriority);
            ImageView textAlternateAddress = (ImageView) convertView.findViewById(R.id.textAltAdress);
            ImageButton actionButton = (ImageButton) convertView.findViewById(R.id.ButtonAction);
            TextView textProducts = (TextView) convertView.findViewById(R.id.textProducts);
            TextView textFullProducts = (TextView) convertView.findViewById(R.id.textDetailProducts);
            // The position tag is what lets the shared click handler tell which row's button was
            // pressed.
            actionButton.setTag(position);
            ((TextView) convertView.findViewById(R.id.textLine)).setText(item.getRow1());
            ((TextView) convertView.findViewById(R.id.textLine2)).setText(item.getRow2());
            ((TextView) convertView.findViewById(R.id.textLine3)).setText(item.getRow3());
            TextView textLineAbbrev = (TextView) convertView.findViewById(R.id.textLineAbbrev);
            if (!StringUtils.IsNullOrWhiteSpace(item.getGenderAbbreviation())) {
                ((TextView) convertView.findViewById(R.id.textLine)).setText(String.format("%s %s", item.getGenderAbbreviation(), item.getRow1()));
                textLineAbbrev.setVisibility(View.GONE);
            } else {
                textLineAbbrev.setVisibility(View.GONE);
            }
            // Titles are computed on the first bind and stored on the item, so later binds reuse
            // them. Types other than client or location leave both titles as they were.
            if (item.getProductTitle() == null) {
                if (ResourceTypeAdapter.IsClient(item.getAppointmenttype_id()) || ResourceTypeAdapter.IsLocation(item.getAppointmenttype_id())) {
                    if (item.getDayitemType() == 1) {
                        // Location rows use the short text for both titles. Client rows get a "P:
                        // " prefix on the full text.
                        String[] fullText = frmDay.this.getProducts(item);
                        item.setProductTitle(frmDay.this.formatProductsText(fullText, true));
                        if (ResourceTypeAdapter.IsLocation(item.getAppointmenttype_id())) {
                            item.setProductFullTitle(item.getProductTitle());
                        } else {
                            item.setProductFullTitle("P: " + frmDay.this.formatProductsText(fullText, false));
                        }
                    } else if (item.getDayitemType() == 6 && !item.IsUndefined() && ResourceTypeAdapter.IsClient(item.getAppointmenttype_id())) {
                        item.setProductTitle(RecordedAdapter.getRecordedProduct(frmDay.this, item.getInternalItemID()));
                        item.setProductFullTitle("P: " + item.getProductTitle());
                    } else {
                        // Both titles are cleared, so the title is looked up again on every bind
                        // for these rows.
                        item.setProductFullTitle(null);
                        item.setProductTitle(null);
                    }
                }
            }

            if (item.getProductFullTitle() == null) {
                textFullProducts.setVisibility(View.GONE);
            } else {
                textFullProducts.setText(item.getProductFullTitle());
            }

            textProducts.setText(item.getProductTitle());
            // Only positive priorities in the visible set are shown. A priority of 3 shows as
            // "P3".
            if (item.getPriority() > 0 && frmDay.this.visiblePrioritiesContains(item.getPriority())) {
                textPriority.setText(String.format("P%d", new Object[] { item.getPriority() }));
            } else {
                textPriority.setVisibility(View.INVISIBLE);
            }

            if (!StringUtils.IsNullOrWhiteSpace(item.getMessageInfo())) {
                ((TextView) convertView.findViewById(R.id.sumMessageText)).setText(item.getMessageInfo());
                convertView.findViewById(R.id.sumMessage).setVisibility(View.VISIBLE);
                ImageView imageMessage = (ImageView) convertView.findViewById(R.id.imageMessage);
                imageMessage.setVisibility(View.VISIBLE);
                if (item.getMessageStatus() == 1) {
                    ((ImageView) convertView.findViewById(R.id.sumMessageImage)).setImageResource(R.drawable.message_new);
                    imageMessage.setImageResource(R.drawable.message_new);
                }
            } else {
                convertView.findViewById(R.id.sumMessage).setVisibility(View.GONE);
            }

            if (item.isOfMultipleBirth()) {
                View iconIsOfMultipleBirthView = convertView.findViewById(R.id.iconIsOfMultipleBirth);
                if (iconIsOfMultipleBirthView != null) {
                    iconIsOfMultipleBirthView.setVisibility(View.VISIBLE);
                }
            }

            // A result of 0 means no image. The resource id is only used when it is non-zero.
            if (frmDay.this.getHasAlternativeAddressImage(item.getHasAlternativeAddress()) != 0) {
                textAlternateAddress.setImageResource(frmDay.this.getHasAlternativeAddressImage(item.getHasAlternativeAddress()));
            }

            // validType is a bit set. Bit 4 marks the item as dead, 8 as TOA in, 1 as forbidden
            // and 2 as paused.
            if ((item.getValidType() & 4) == 4) {
                convertView.findViewById(R.id.appointmentItemDead).setVisibility(View.VISIBLE);
            }

            // The action button is only clickable for valid items that are not in a TOA/OVG state
            if ((item.getValidType() == 0 || item.getValidType() == 4) && (!item.getAppointmentStatus().getMnemonic().equals("TOA") && !item.getAppointmentStatus().getMnemonic().equals("OVG"))) {
                // Only validType 0 or 4 gets the listener here, so any of bits 1, 2 or 8 leaves
                // the button without this handler.
                actionButton.setOnClickListener(EfficientAppAdapter.this);
            } else {
                actionButton.setBackgroundColor(Color.TRANSPARENT);
            }

            final LinearLayout management = (LinearLayout) convertView.findViewById(R.id.expandArea);
            // A row only toggles when it has something to expand: a full product title, key info
            // or a message.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (item.getProductFullTitle() != null || !StringUtils.IsNullOrWhiteSpace(item.getKeyInfo()) || !StringUtils.IsNullOrWhiteSpace(item.getMessageInfo())) {
                        int visibility = management.getVisibility() == View.GONE? View.VISIBLE: View.GONE;
                        management.setVisibility(visibility);
                        item.setCollapsed(!item.getCollapsed());
                    }
                }
            });
            management.setVisibility(item.getCollapsed()? View.GONE: View.VISIBLE);

            if (!item.IsUndefinedNotStarted()) {
                // The recorded start wins over the planned start unless it still holds the MinDate
                // placeholder.
                textTimeStart.setText(DateTime.FormatTime(!item.getRecorded_start().equals(DateTime.MinDate())? item.getRecorded_start(): item.getAppointment_start()));
            } else {
                textTimeStart.setText("");
            }

            if (!item.getRecorded_end().equals(DateTime.MinDate())) {
                textTimeEnd.setText(DateTime.FormatTime(item.getRecorded_end()));
            } else {
                // A null planned end shows as blank rather than failing in FormatTime.
                textTimeEnd.setText(item.getAppointment_end() == null? "": DateTime.FormatTime(item.getAppointment_end()));
            }


            // The first matching branch picks the icon, so the order of these checks sets the
            // precedence. Validity bits come first, then TOA and OVG, then progress through the
            // visit.
            if ((item.getValidType() & 8) == 8) {
                actionButton.setImageResource(R.drawable.toa_in);
            } else if (item.getAppointmentStatus().getMnemonic().equals("TOA")) {
                actionButton.setImageResource(R.drawable.toa_out);
            } else if (item.getAppointmentStatus().getMnemonic().equals("OVG")) {
                actionButton.setImageResource(R.drawable.toa_ovg);
            } else if ((item.getValidType() & 1) == 1) {
                actionButton.setImageResource(R.drawable.house_forbidden);
            } else if ((item.getValidType() & 2) == 2) {
                actionButton.setImageResource(R.drawable.house_pause);
            } else if (frmDay.this.showNotify && !item.getHasNotified() && (item.getActionType() & 1) == 1 && DateTime.IsNullOrMin(item.getRecorded_start())) {
                actionButton.setImageResource(R.drawable.notify);
            } else if (DateTime.IsNullOrMin(item.getRecorded_start()) || item.getAppointmenttype_id() == -2) {
                if (IntramuralHelper.IsIntramuralEnabled() && item.getAppointmenttype_id() != -2) {
                    actionButton.setImageResource(R.drawable.checkbox_unchecked);
                } else {
                    actionButton.setImageResource(R.drawable.house_start);
                }
            } else if (item.getDayitemType() == 1 && item.getAppointmentStatus().getMnemonic().equals("IN") && BarcodeHelper.AppointmentShouldShowInFlowAsync(frmDay.this, item.getInternalItemID())) {
                actionButton.setImageResource(R.drawable.barcode_start);
                // This replaces the listener set earlier, so the button opens the barcode scan
                // instead of the generic action.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        frmDay.this.ScanBarCode(item);
                    }
                });
            } else if (item.getDayitemType() == 1 && item.getAppointmentStatus().getMnemonic().equals("IN") && item.shouldShowFormInFlow()) {
                actionButton.setImageResource(R.drawable.form_flow);
                // This also replaces the earlier listener, so the button opens the form for the
                // appointment's client.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Appointment appointment = AppointmentAdapter.getAppointment(Global.getGlobalApplicationContext(), item.getInternalItemID());
                        int clientID = EfficientAppAdapter.this.getClientId(appointment);
                        frmDay.this.PdfStart(appointment, clientID, v);
                    }
                });
            } else if (DateTime.IsNullOrMin(item.getRecorded_end()) && (item.getDayitemType() == 1 || item.IsUndefined())) {
                actionButton.setImageResource(R.drawable.house_stop);
            } else if (frmDay.this.mustSign && item.getDayitemType() == 1 && !item.isHasSigned()) {
                actionButton.setImageResource(R.drawable.pen_blue);
            } else if (IntramuralHelper.IsIntramuralEnabled() && item.getAppointmenttype_id() != -1) {
                actionButton.setImageResource(R.drawable.checkbox_checked);
            } else {
                actionButton.setImageResource(R.drawable.clock);
            }


            if (item.getHasNotes()) {
                convertView.findViewById(R.id.imageNote).setVisibility(View.VISIBLE);
            }

            if (BackOfficeNoteIndicatorHelper.ShouldShowIndicator(item.getHasBackOfficeInformation(), item.getHasServiceScheduleDescription())) {
                convertView.findViewById(R.id.imageBackoffice).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.imageBackoffice).setVisibility(View.INVISIBLE);
            }

            if (!StringUtils.IsNullOrWhiteSpace(item.getKeyInfo()) || item.getKey_needed()) {
                ((TextView) convertView.findViewById(R.id.textDetailKeyinfo)).setText(item.getKeyInfo());
                convertView.findViewById(R.id.sumKeyInfo).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.textKeyInfo).setVisibility(View.VISIBLE);
            }

            // Rows with original times, or rows created by this employee contract, get blue text
            // in both name fields.
            if (!StringUtils.IsNullOrWhiteSpace(item.getOriginalTimes()) || item.getCreatedBy() == frmDay.this.employeeContractID) {
                int newScheduledItemColor = ColorHelper.getColor(frmDay.this.getApplicationContext(), R.color.content_medium_blue);
                ((TextView) convertView.findViewById(R.id.textLine)).setTextColor(newScheduledItemColor);
                ((TextView) convertView.findViewById(R.id.textLineAbbrev)).setTextColor(newScheduledItemColor);
            }

            // Rows at odd internal positions get the alternate background.
            if (item.getInternalPosition() % 2 == 1) {
                convertView.findViewById(R.id.lineItem).setBackgroundColor(ColorHelper.getColor(frmDay.this.getApplicationContext(), R.color.supportive_light_blue));
            }

        }

        // Resolves the client (person) belonging to the resources of an appointment
        private int getClientId(Appointment appointment) {
            int personId = 0;
            // zopProduct and zop are not reset between resources, so a resource that resolves
            // nothing keeps the previous resource's result.
            ZopProduct zopProduct = null;
            Zop zop = null;

            for (AppointmentResource appointmentResource : appointment.getAppointmentResources()) {
                // Type 8 resolves through the care schedule, type 11 through the service schedule,
                // and all other types treat the resource id as a zop product id.
                if (appointment.getAppointmenttype_id() == 8) {
                    Careschedule careschedule = CarescheduleAdapter.getCareschedule(Global.getGlobalApplicationContext(), appointmentResource.getResource_id());
                    if (careschedule != null) {
                        zopProduct = careschedule.getZopproduct();
                    }
                } else if (appointment.getAppointmenttype_id() == 11) {
                    ServiceSchedule serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(Global.getGlobalApplicationContext(), appointmentResource.getResource_id());
                    if (serviceSchedule != null && serviceSchedule.getClientId() != null && serviceSchedule.getClientId() > 0) {
                        return serviceSchedule.getClientId();
                    }

                    if (serviceSchedule != null && serviceSchedule.getZopproduct() != null) {
                        zopProduct = serviceSchedule.getZopproduct();
                    }
                } else {
                    zopProduct = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), appointmentResource.getResource_id());
                }

                if (zopProduct != null) {
                    zop = ZopAdapter.getZop(Global.getGlobalApplicationContext(), zopProduct.getZopID());
                }

                if (zop != null) {
                    personId = zop.getPersonID();
                }
            }

            return personId;
        }
    }
}
