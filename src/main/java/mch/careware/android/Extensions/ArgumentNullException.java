/*
 * Variant of ArgumentException for an argument that was null, keeping the parameter name where one
 * is given.
 */
package mch.careware.android.Extensions;

public class ArgumentNullException extends ArgumentException {

	private static final long serialVersionUID = -1303779333669304557L;

		/**
		 * @param paramName name of the invalid parameter
		 */
		public ArgumentNullException(final String paramName) {
			// Uses a fixed resource-style message and stores the given name as paramName.
			super("Resource: ArgumentNull_Generic", paramName);
		}

		/**
		 * Default constructor
		 */
		public ArgumentNullException() {
			super();
		}

		public ArgumentNullException(final String message, final Exception cause) {
			super(message, cause);
		}
		
		/**
		 * The name comes first here, the reverse of the base class, so the two strings are swapped
		 * when passed to super.
		 */
		public ArgumentNullException(final String paramName, final String message) {
			super(message, paramName);
		}

	

		
}
