// Stand-in for the parent product's client-table retriever: same as the framework's.
package com.adventnet.client.components.table.web;

public class DCViewRetrieverAction extends DMViewRetrieverAction {
}
