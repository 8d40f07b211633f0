<#import "layout.ftlh" as layout>
<@layout.page title="Data set ${dataSetDetails.id}">
<p><a href="datasets.html">All data sets</a> &middot; Last modified: ${dataSetDetails.lastModifiedDate}</p>
<h2>Partitions</h2>
<table class="table table-sm table-striped">
<thead><tr><th>Partition</th><th>Type</th><th>Created</th><th>Keys</th><th>Values</th><th>Checksum</th></tr></thead>
<tbody>
<#list partitionsDetails as partition>
<tr>
<td><a href="partition_${partition.id?url('UTF-8')}.html">${partition.id}</a></td>
<td>${partition.type}</td>
<td>${partition.creationDate}</td>
<td>${partition.nbKeys}</td>
<td>${partition.nbValues}</td>
<td><code>${partition.dataChecksum}</code></td>
</tr>
</#list>
</tbody>
</table>
<h2>Keys</h2>
<table class="table table-sm table-striped">
<thead><tr><th>Key</th><th>Partitions</th></tr></thead>
<tbody>
<#list partitionsDetailsPerKey as key, partitions>
<tr>
<td>${key}</td>
<td><#list partitions as partition><a href="partition_${partition.id?url('UTF-8')}.html">${partition.id}</a> (${partition.type})<#sep><br></#list></td>
</tr>
</#list>
</tbody>
</table>
</@layout.page>
