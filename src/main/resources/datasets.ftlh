<#import "layout.ftlh" as layout>
<@layout.page title="Crawl data sets">
<table class="table table-sm table-striped">
<thead><tr><th>Data set</th><th>Last modified</th><th>Partitions, keys and values per type</th></tr></thead>
<tbody>
<#list dataSetsDetails as dataSet>
<tr>
<td><a href="dataset_${dataSet.id?url('UTF-8')}.html">${dataSet.id}</a></td>
<td>${dataSet.lastModifiedDate}</td>
<td><#list dataSet.nbPartitionsPerType as type, nbPartitions>${type}: ${nbPartitions} partitions, ${dataSet.nbKeysPerType[type]} keys, ${dataSet.nbValuesPerType[type]} values<#sep><br></#list></td>
</tr>
</#list>
</tbody>
</table>
</@layout.page>
