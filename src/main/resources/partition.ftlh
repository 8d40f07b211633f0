<#import "layout.ftlh" as layout>
<@layout.page title="Partition ${partitionDetails.id}">
<p><a href="dataset_${partitionDetails.dataSetId?url('UTF-8')}.html">Data set ${partitionDetails.dataSetId}</a></p>
<dl class="row">
<dt class="col-sm-2">Type</dt><dd class="col-sm-10">${partitionDetails.type}</dd>
<dt class="col-sm-2">Created</dt><dd class="col-sm-10">${partitionDetails.creationDate}</dd>
<dt class="col-sm-2">Keys</dt><dd class="col-sm-10">${partitionDetails.nbKeys}</dd>
<dt class="col-sm-2">Values</dt><dd class="col-sm-10">${partitionDetails.nbValues}</dd>
<dt class="col-sm-2">Checksum</dt><dd class="col-sm-10"><code>${partitionDetails.dataChecksum}</code></dd>
</dl>
<table class="table table-sm table-striped">
<thead><tr><th>Key</th><th>Values</th></tr></thead>
<tbody>
<#-- key?index is the key's position in sorted key order, as the generator numbers the key pages. -->
<#list partitionDetails.nbDataValuesPerKey as key, nbValues>
<tr><td><a href="partition_${partitionDetails.id?url('UTF-8')}_${key?index}.html">${key}</a></td><td>${nbValues}</td></tr>
</#list>
</tbody>
</table>
</@layout.page>
