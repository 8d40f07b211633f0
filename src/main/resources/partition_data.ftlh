<#import "layout.ftlh" as layout>
<@layout.page title="${key}">
<p><a href="partition_${partitionDetails.id?url('UTF-8')}.html">Partition ${partitionDetails.id}</a> (${partitionDetails.type})</p>
<ul class="list-group">
<#list values as value>
<li class="list-group-item">${value}</li>
</#list>
</ul>
</@layout.page>
