/*
 * Package-internal callback base for raw sign data and image-removal notices.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.driver.SigData;

abstract class SignDataHandler {

  abstract void onSignData(final SigData[] data, final int client);

  abstract void onImagesRemoved(final boolean overlay);
}
