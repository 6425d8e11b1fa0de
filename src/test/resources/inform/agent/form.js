const parameters = 
[
	MtdForm.parameter
	({
		id: 1,
		dataType: 3/*string*/,
		name: "customer",
		caption: "Customer"
	})
];
const orders = MtdForm.datasource
({
	uid: 1,
	unique: 0,
	name: "orders",
	tableNode: 1001/*Orders*/
});
const ok = MtdForm.button
({
	control: 3/*button*/,
	id: 4,
	name: "ok",
	x: 10,
	y: 80, width: 75,
	height: 25,
	align: 0/*none*/,
	anchors: 0x3/*left, top*/,
	textCaption: "OK",
	onClick: "",
	onHelp: "",
	glyphLayout: 1/*right*/
});
MtdForm.form
({
	datamodel: 
	MtdForm.datamodel
	({
		uid: -1,
		datasources: 
		[
			orders,
			MtdForm.searchDatasource
			({
				uid: 2,
				unique: 0,
				description: "Lines",
				tableNode: 1002
			})
		],
		parameters: parameters
	}),
	controls: 
	[
		MtdForm.edit
		({
			control: 2/*edit*/,
			id: 1,
			x: 10,
			y: 10, width: 120,
			height: 20,
			align: 0/*none*/,
			anchors: 0x3/*left, top*/,
			visible: false,
			datasourceID: 1,
			datafieldID: 3
		}),
		MtdForm.grid
		({
			control: 11/*grid*/,
			id: 2,
			x: 10,
			y: 40, width: 300,
			height: 30,
			align: 0/*none*/,
			anchors: 0x3/*left, top*/,
			datasourceId: 2,
			lockedColumns: 2,
			columns: [				{},
				{}]
		}),
		ok
	],
	components: 
	[
		MtdForm.popupMenu
		({
			id: 3,
			items: 
			[
				{
					keystroke: 0x0,
					caption: "Refresh",
					onClick: "refresh()"
				}
			]
		})
	]
})
