/*
 * Reads and writes the local TBLUSER table and checks passwords for offline logon. User rows are
 * written from server JSON through the public SetUserInformation, which stores the employee, its
 * addresses, contracts and competences and per-person hashes, and writes one user row per contract
 * id returned by the contract step. SetPass stores a SHA-1 Base64 hash of the password, and both
 * CanLogonOffline forms hash the typed password the same way and look for a matching row. The
 * static methods each build a short-lived instance around the given context.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import mch.careware.android.Classes.User;
import mch.careware.android.Data.DataException;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Base64Hasher;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAdapter {
    private Context context;

    /**
     * %s placeholders are filled by the Select overload that takes an Object[] of arguments; the
     * login match ignores case.
     */
    private static String USERSELECT = "SELECT user_id, user_login, user_language, user_password_valid_to, user_disable_password_force_change_default, user_disable_password_expiration, user_password_is_default, claimnameidentifier " +
            "FROM TBLUSER " +
            "WHERE user_login = %s COLLATE NOCASE";

    private static String USERSELECTCLAIM = "SELECT user_id, user_login, user_language, user_password_valid_to, user_disable_password_force_change_default, user_disable_password_expiration, user_password_is_default, claimnameidentifier " +
            "FROM TBLUSER " +
            "WHERE claimnameidentifier = %s COLLATE NOCASE";

    /**
     * Has no claimnameidentifier column, so GetUser(int) leaves the claim identifier unset.
     */
    private static String USERSELECTWITHID = "SELECT user_id, user_login, user_language, user_password_valid_to, user_disable_password_force_change_default, user_disable_password_expiration, user_password_is_default " +
            "FROM TBLUSER " +
            "WHERE user_id = %d";

    /**
     * Matches a person tag instead of a login by joining user, employee contract and person; a tag
     * with several contracts may give several rows, which still counts as a match.
     */
    private static String USERPASSTAGCHECK = "SELECT 1 " +
            "FROM TBLUSER AS u " +
            "INNER JOIN TBLEMPLOYEECONTRACT AS ec on ec.user_id = u.user_id " +
            "INNER JOIN TBLPERSON AS p on p.person_id = ec.person_id " +
            "WHERE p.person_tag = %s " +
            "AND u.user_password = %s";

    private static String USERPASSCHECK = "SELECT 1 " +
            "FROM TBLUSER " +
            "WHERE user_login = %s " +
            "AND user_password = %s " +
            "LIMIT 1";

    private static String USERPASSCHECKWITHID = "SELECT 1 " +
            "FROM TBLUSER " +
            "WHERE user_id = %d " +
            "AND user_password = %s " +
            "LIMIT 1";


    /**
     * The context is used for every DatabaseHelper lookup on this instance.
     */
    public UserAdapter(Context context) {
        this.context = context;
    }

    public static User GetUser(Context context, String username, String claimIdentifier) {
        return new UserAdapter(context).GetUser(username, claimIdentifier);
    }

    public static void SetUser(Context context, User user) {
        new UserAdapter(context).SetUser(user);
    }

    public static boolean CanLogonOffline(Context context, String user, char[] pass, boolean tryAsTag) {
        return new UserAdapter(context).CanLogonOffline(user, pass, tryAsTag);
    }

    public static void SetPass(Context context, String userName, char[] pass) {
        new UserAdapter(context).SetPass(userName, pass);
    }

    /**
     * Returns null when no row has this id or an SQLiteException occurs; flag columns count as
     * true only when they hold 1.
     */
    public User GetUser(int userID) {
        Cursor cur = null;
        User user = null;

        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);

            cur = dbh.Select(USERSELECTWITHID, new Object[]{userID});
            if (cur != null && cur.moveToNext()) {
                user = new User();
                user.setID(cur.getInt(0));
                user.setLogin(cur.getString(1));
                user.setLanguage(cur.getString(2));
                // An unparseable or empty valid-to value becomes null instead of failing.
                user.setPasswordValidTo(DateTime.TryParseDateTime(cur.getString(3), null));
                user.setDisableForceChangeDefault(cur.getInt(4) == 1);
                user.setDisableExpiration(cur.getInt(5) == 1);
                user.setIsDefaultPassword(cur.getInt(6) == 1);
            }

        } catch (SQLiteException ex) {
            // Ignore
        } finally {
            if (cur != null) {
                cur.close();
            }

        }

        return user;
    }

    /**
     * The login takes precedence; the claim identifier is used only when the login is null or
     * whitespace. If both are blank no query runs and null is returned.
     */
    public User GetUser(String userName, String claimIdentifier) {
        Cursor cur = null;
        User user = null;

        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);

            if (!StringUtils.IsNullOrWhiteSpace(userName)) {
                cur = dbh.Select(USERSELECT, new Object[]{userName});
            } else if (!StringUtils.IsNullOrWhiteSpace(claimIdentifier)) {
                cur = dbh.Select(USERSELECTCLAIM, new Object[]{claimIdentifier});
            }

            if (cur != null && cur.moveToNext()) {
                user = new User();
                user.setID(cur.getInt(0));
                user.setLogin(cur.getString(1));
                user.setLanguage(cur.getString(2));
                user.setPasswordValidTo(DateTime.TryParseDateTime(cur.getString(3), null));
                user.setDisableForceChangeDefault(cur.getInt(4) == 1);
                user.setDisableExpiration(cur.getInt(5) == 1);
                user.setIsDefaultPassword(cur.getInt(6) == 1);
                user.setClaimIdentifier(cur.getString(7));
            }

        } catch (SQLiteException ex) {
            // Ignore
        } finally {
            if (cur != null) {
                cur.close();
            }

        }

        return user;
    }

    /**
     * A null or empty JSON object does nothing. The employee object is required unless
     * prevEmployeeId is given, which then also replaces the JSON ID. Steps run in order: employee,
     * addresses, contracts (returning the contract ids), user rows for those ids, then hashes; any
     * failure is rethrown as DataException.
     */
    public void SetUserInformation(JSONObject jsonObject, Integer prevEmployeeId) throws DataException {
        if (!JSONUtils.isNullOrEmpty(jsonObject)) {
            JSONObject jsonUserObject = jsonObject.optJSONObject("User");
            JSONObject jsonEmployeeObject = jsonObject.optJSONObject("Employee");
            JSONArray jsonEmployeeAddressesArray = jsonObject.optJSONArray("Addresses");
            JSONArray jsonHashesArray = jsonObject.optJSONArray("Hashes");

            if (JSONUtils.isNullOrEmpty(jsonEmployeeObject) && prevEmployeeId == null)
                throw new DataException("No user employee info received");

            try {
                Integer employeeId = prevEmployeeId != null ? prevEmployeeId : jsonEmployeeObject.getInt("ID");

                EmployeeAdapter.SetEmployee(context, jsonEmployeeObject);
                EmployeeAdapter.SetEmployeeAddresses(employeeId, jsonEmployeeAddressesArray);

                // Set the employee contracts and competences
                ArrayList<Integer> contractIDs = EmployeeContractAdapter.SetEmployeeContractsWithCompetences(context, jsonObject.optJSONArray("Contracts"), employeeId);

                // Set the user information
                SetUserInformation(jsonUserObject, contractIDs);

                if (employeeId != null)
                    InsertUserHashes(employeeId, jsonHashesArray);

            } catch (SQLiteException ex) {
                throw new DataException(ex);
            } catch (JSONException ex) {
                throw new DataException(ex);
            } catch (Exception ex) {
                throw new DataException(ex);
            }
        }
    }

    /**
     * Replaces all hashes of the person: old rows are deleted, then one row per Key/Value pair is
     * inserted with today's date. A null array only deletes. Errors are ignored, and since the
     * transaction is then never marked complete the delete is not kept with a partial insert.
     */
    private void InsertUserHashes(int employeeID, JSONArray jsonHashesArray) {
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        try {
            dbh.BeginTransaction();

            dbh.Delete("TBLUSERHASH", "person_id = " + employeeID);

            for (int i = 0; jsonHashesArray != null && i < jsonHashesArray.length(); i++) {
                JSONObject jsonHashObject = jsonHashesArray.getJSONObject(i);

                ContentValues values = new ContentValues();
                values.put("person_id", employeeID);
                values.put("agendahash_date", DateTime.FormatDateTimeDay(DateTime.Now()));
                values.put("agendahash_name", jsonHashObject.getString("Key"));
                values.put("agendahash_value", jsonHashObject.getString("Value"));
                dbh.Insert("TBLUSERHASH", values);
            }
            dbh.TransactionComplete();
        } catch (Exception e) {
            // Ignore errors
        } finally {
            dbh.EndTransaction();
        }
    }

    /**
     * Writes one TBLUSER row per contract id, using the contract id as user_id; an empty list
     * writes no rows. A missing Login or boolean field throws JSONException to the caller.
     */
    private void SetUserInformation(JSONObject jsonUserObject, ArrayList<Integer> contractIDs) throws SQLiteException, JSONException {
        DatabaseHelper dbh;

        if (!JSONUtils.isNullOrEmpty(jsonUserObject)) {
            dbh = DatabaseHelper.getInstance(context);

            try {
                dbh.BeginTransaction();

                ContentValues values = new ContentValues();
                values.put("user_login", jsonUserObject.getString("Login"));
                // A missing ClaimNameIdentifier is stored as NULL so a value from an earlier sync
                // does not survive.
                if (jsonUserObject.has("ClaimNameIdentifier")) {
                    values.put("claimnameidentifier", JSONUtils.optString(jsonUserObject, "ClaimNameIdentifier"));
                } else {
                    values.putNull("claimnameidentifier");
                }
                values.put("user_language", JSONUtils.optString(jsonUserObject, "Language"));
                values.put("user_password_valid_to", JSONUtils.optString(jsonUserObject, "PasswordValidTo"));
                values.put("user_disable_password_force_change_default", jsonUserObject.getBoolean("DisableForceChangeDefault"));
                values.put("user_disable_password_expiration", jsonUserObject.getBoolean("DisableExpiration"));
                values.put("user_password_is_default", jsonUserObject.getBoolean("IsDefaultPassword"));

                for (Integer contractID : contractIDs) {
                    // Each pass removes users with no employee contract and any earlier row with
                    // this id, so the insert replaces it instead of adding a duplicate.
                    dbh.Delete("TBLUSER", "user_id NOT IN (SELECT user_id FROM TBLEMPLOYEECONTRACT) OR user_id = " + contractID);

                    // The same values are reused for every contract; only user_id changes between
                    // inserts.
                    values.put("user_id", contractID);

                    dbh.Insert("TBLUSER", values);
                }
                dbh.TransactionComplete();
            } catch (SQLiteException ex) {
                throw ex;
            } finally {
                dbh.EndTransaction();
            }
        }
    }

    /**
     * Replaces the row for the user's id inside a transaction; a null user does nothing and SQLite
     * errors are ignored. The insert carries no user_password, so any hash stored for this id
     * before is gone after the call.
     */
    public void SetUser(User user) {
        DatabaseHelper dbh;
        if (user != null) {
            dbh = DatabaseHelper.getInstance(context);
            try {
                dbh.BeginTransaction();

                dbh.Delete("TBLUSER", "user_id = " + user.getID());

                ContentValues values = new ContentValues();
                values.put("user_id", user.getID());
                values.put("user_login", user.getLogin());
                values.put("user_language", user.getLanguage());
                values.put("user_password_valid_to", DateTime.FormatDateTime(user.getPasswordValidTo()));
                values.put("user_disable_password_force_change_default", user.getDisableForceChangeDefault());
                values.put("user_disable_password_expiration", user.getDisableExpiration());
                values.put("user_password_is_default", user.isDefaultPassword());

                // A blank claim identifier is stored as NULL, matching how SetUserInformation
                // stores a missing one.
                if (StringUtils.IsNullOrWhiteSpace(user.getClaimIdentifier())) {
                    values.putNull("claimnameidentifier");
                } else {
                    values.put("claimnameidentifier", user.getClaimIdentifier());
                }

                dbh.Insert("TBLUSER", values);
                dbh.TransactionComplete();

            } catch (SQLiteException ex) {
                // Ignore!
            } finally {
                dbh.EndTransaction();
            }
        }
    }

    /**
     * Stores the hash on every row with this exact login; unlike USERSELECT the match is not
     * declared NOCASE. A missing hash algorithm or SQLite error leaves the row unchanged.
     */
    public void SetPass(String login, char[] pass) {
        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);

            ContentValues values = new ContentValues();
            values.put("user_password", Base64Hasher.CreateSHA1Base64Hash(pass));

            dbh.Update("TBLUSER", values, "user_login = %s", new Object[]{login});
        } catch (NoSuchAlgorithmException | SQLiteException ex) {
            // Ignore
        }
    }

    /**
     * isTag chooses whether the name is matched as a person tag or as a login. The password is
     * hashed the same way as in SetPass, so only a password stored through SetPass can match; any
     * error returns false.
     */
    public boolean CanLogonOffline(String username, char[] password, boolean isTag) {
        Cursor cur = null;
        boolean result = false;
        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);

            cur = dbh.Select(isTag ? USERPASSTAGCHECK : USERPASSCHECK, new Object[]{username, Base64Hasher.CreateSHA1Base64Hash(password)});
            if (cur != null && cur.moveToNext()) {
                result = true;
            }

        } catch (SQLiteException ex) {
            // Ignore
        } catch (NoSuchAlgorithmException ex) {
            // Ignore
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }

    /**
     * Same check keyed on user id; a user with no stored hash never matches.
     */
    public boolean CanLogonOffline(int userID, char[] password) {
        Cursor cur = null;
        boolean result = false;
        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);

            cur = dbh.Select(USERPASSCHECKWITHID, new Object[]{userID, Base64Hasher.CreateSHA1Base64Hash(password)});
            if (cur != null && cur.moveToNext()) {
                result = true;
            }

        } catch (SQLiteException ex) {
            // Ignore
        } catch (NoSuchAlgorithmException ex) {
            // Ignore
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }
}
