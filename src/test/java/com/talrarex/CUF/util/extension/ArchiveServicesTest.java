/*
 * Checks that ConnectIndexesWithIDs replaces each value's leading name with the id of the index of
 * that name, ignoring case and keeping the values' order, and gives null when a name has no index.
 */
package com.talrarex.CUF.util.extension;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ArchiveServicesTest {

    @Test
    void connectsTheValuesToTheIdsOfTheIndexesOfTheSameNamesOrToNothingWhenANameIsMissing() {
        assertThat(ArchiveServices.ConnectIndexesWithIDs(new String[] {"7;Number", "8;Amount"}, new String[] {"amount;99", "Number;FV;2"}))
                .containsExactly("8;99", "7;FV;2");
        assertThat(ArchiveServices.ConnectIndexesWithIDs(new String[] {"7;Number"}, new String[] {"Party;ACME"})).isNull();
    }
}
